/*
 * Hashes and verifies passwords with PBKDF2-HMAC-SHA512 under three numbered schemes. Version 0
 * uses Salt.createNew(32) and 9000 iterations; versions 1 and 2 use Salt.createNew(64) with 10000
 * and 200000 iterations. checkPassword dispatches on the stored hash's version, rehashes the clear
 * text with the stored salt and compares the two. If they match but the caller asked for a higher
 * version, a fresh hash with a new salt is handed back through okNewVersion so it can be stored.
 * Each failure path, hashing errors included, comes back as a failed result rather than an
 * exception.
 */
package se.pelrabex.security.api;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import se.pelrabex.security.PasswordResult;
import se.pelrabex.security.Salt;

public class PasswordHandler {

    /**
     * Performs a possibly time-intensive password check.
     *
     * @param clearText The password being checked.
     * @param pwd The current password hash.
     * @return A PasswordCheckResult where the ok() method indicates a positive
     * result.
     */
    public static PasswordCheckResult checkPassword(UnhashedPassword clearText, HashedPassword pwd) {
        // A stored hash is never downgraded: with stored version 2 and requested version 1, the
        // check fails before any hashing is done.
        if (clearText.hashVersion() < pwd.hashVersion()) {
            return PasswordResult.toTest(pwd).fail("Requested hash version {0} smaller than current version.", clearText.hashVersion());
        }
        // Verification must repeat the scheme that built the stored hash, so dispatch uses the
        // stored version. The requested version only matters after a match, in compareHashes.
        switch (pwd.hashVersion()) {
            case 0:
                return checkPasswordVersion_0(clearText, pwd);
            case 1:
                return checkPasswordVersion_1(clearText, pwd);
            case 2:
                return checkPasswordVersion_2(clearText, pwd);
            default:
                return PasswordResult.toTest(pwd).fail("Unknown hash version {0}.", pwd.hashVersion());
        }
    }

    /**
     * Unknown versions yield an empty Optional instead of an exception.
     */
    public static Optional<HashedPassword> createNewHash(UnhashedPassword clearText) {
        switch (clearText.hashVersion()) {
            case 0:
                return createNewHash_0(clearText);
            case 1:
                return createNewHash_1(clearText);
            case 2:
                return createNewHash_2(clearText);
            default:
                return Optional.empty();
        }
    }

    private static Optional<HashedPassword> createNewHash_0(UnhashedPassword clearText) {
        return hashPassword_0(clearText.clearText(), Salt.createNew(32));
    }

    private static PasswordCheckResult checkPasswordVersion_0(UnhashedPassword clearText, HashedPassword expected) {
        PasswordResult pcr = PasswordResult.toTest(expected);
        // Each per-version checker refuses a hash of another version, which keeps the salt and
        // iteration count paired with the scheme that produced the hash.
        if (expected.hashVersion() != 0) {
            return pcr.fail("Wrong hash version.");
        }
        // Reusing the stored salt makes the same password give the same encoded hash, which is
        // what lets compareHashes test equality.
        Optional<HashedPassword> actual = hashPassword_0(clearText.clearText(), expected.salt());
        if (actual.isEmpty()) {
            return pcr.fail("Could not create a password hash of version 0.");
        }
        return compareHashes(clearText, actual.get(), expected, pcr);
    }

    private static Optional<HashedPassword> hashPassword_0(String clearText, Salt salt) {
        try {
            // 9000 iterations with a 512-bit key; the 64-byte result Base64-encodes to an
            // 88-character string.
            byte[] resultingBytes = create_PBKDF2WithHmacSHA512_Key(clearText, salt, 9000, 512).getEncoded();
            String hashed = Base64.getEncoder().encodeToString(resultingBytes);
            return Optional.of(new HashedPassword(hashed, salt, 0));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            return Optional.empty();
        }
    }

    private static Optional<HashedPassword> createNewHash_1(UnhashedPassword clearText) {
        return hashPassword_1(clearText.clearText(), Salt.createNew(64));
    }

    private static PasswordCheckResult checkPasswordVersion_1(UnhashedPassword clearText, HashedPassword expected) {
        PasswordResult pcr = PasswordResult.toTest(expected);
        if (expected.hashVersion() != 1) {
            return pcr.fail("Wrong hash version.");
        }
        Optional<HashedPassword> actual = hashPassword_1(clearText.clearText(), expected.salt());
        if (actual.isEmpty()) {
            return pcr.fail("Could not create a password hash of version 1.");
        }
        return compareHashes(clearText, actual.get(), expected, pcr);
    }

    private static Optional<HashedPassword> hashPassword_1(String clearText, Salt salt) {
        try {
            // Identical to version 0 apart from 10000 iterations; new hashes of this version get
            // the 64 salt from createNewHash_1.
            byte[] resultingBytes = create_PBKDF2WithHmacSHA512_Key(clearText, salt, 10000, 512).getEncoded();
            String hashed = Base64.getEncoder().encodeToString(resultingBytes);
            return Optional.of(new HashedPassword(hashed, salt, 1));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            return Optional.empty();
        }
    }

    private static Optional<HashedPassword> createNewHash_2(UnhashedPassword clearText) {
        return hashPassword_2(clearText.clearText(), Salt.createNew(64));
    }

    private static Optional<HashedPassword> hashPassword_2(String clearText, Salt salt) {
        try {
            // At 200000 iterations this is by far the slowest of the three schemes per check.
            byte[] resultingBytes = create_PBKDF2WithHmacSHA512_Key(clearText, salt, 200000, 512).getEncoded();
            String hashed = Base64.getEncoder().encodeToString(resultingBytes);
            return Optional.of(new HashedPassword(hashed, salt, 2));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            return Optional.empty();
        }
    }

    private static PasswordCheckResult checkPasswordVersion_2(UnhashedPassword clearText, HashedPassword expected) {
        PasswordResult pcr = PasswordResult.toTest(expected);
        if (expected.hashVersion() != 2) {
            return pcr.fail("Wrong hash version.");
        }
        Optional<HashedPassword> actual = hashPassword_2(clearText.clearText(), expected.salt());
        if (actual.isEmpty()) {
            return pcr.fail("Could not create a password hash of version 2.");
        }
        return compareHashes(clearText, actual.get(), expected, pcr);
    }

    private static PasswordCheckResult compareHashes(UnhashedPassword clearText, HashedPassword actual, HashedPassword expected, PasswordResult pcr) {
        // Both sides carry the same salt and version, so any difference between them lies in the
        // encoded hash.
        if (actual.equals(expected)) {
            // Check if the requested version is the stored version
            if (clearText.hashVersion() == expected.hashVersion()) {
                return pcr.okSameVersion();
            }
            // For example, stored version 0 with requested version 2 produces a new version-2 hash
            // with a fresh salt. If creating it fails, the whole check fails even though the
            // password matched.
            return createNewHash(clearText)
                    .map(pcr::okNewVersion)
                    .orElseGet(() -> pcr.fail("Could not create a password of hash version {0}.", clearText.hashVersion()));
        }
        return pcr.fail("Passwords did not match.");
    }

    private static SecretKey create_PBKDF2WithHmacSHA512_Key(String clearText, Salt salt, int iterationCount, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        // PBEKeySpec takes the key length in bits, so 512 gives 64 bytes of output.
        PBEKeySpec spec = new PBEKeySpec(clearText.toCharArray(), salt.salt(), iterationCount, keyLength);
        return keyFactory.generateSecret(spec);
    }
}
