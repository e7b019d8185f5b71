/*
 * Walks through the security library's public calls in one main method and prints each result. It
 * covers password hashing and checking, including a check that re-hashes an old hash version, and
 * signing and encrypting JWTs that carry an authentication state. It then steps that state through
 * password and OTP steps, checks a TOTP code, draws random passphrases and challenge codes,
 * encrypts with an AES key read from an in-memory vault and makes a bare JWE round trip. The
 * claims, signing key and encryption key are reused by later sections. A helper computes the code
 * an authenticator app would show, so the TOTP check gets a live code.
 */
package se.pelrabex.examples;

import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.Payload;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import se.pelrabex.security.JwtClaimsImpl;
import se.pelrabex.security.api.AuthenticationState;
import se.pelrabex.security.api.AuthenticationState.AuthenticationStep;
import se.pelrabex.security.api.HashedPassword;
import se.pelrabex.security.api.JwtClaims;
import se.pelrabex.security.api.Jwts;
import se.pelrabex.security.api.OneTimePassword;
import se.pelrabex.security.api.PasswordCheckResult;
import se.pelrabex.security.api.PasswordHandler;
import se.pelrabex.security.api.UnhashedPassword;
import se.pelrabex.security.api.encryption.SymmetricKeyFactory;
import se.pelrabex.security.api.encryption.SymmetricSecretKey;
import se.pelrabex.security.api.keys.OneTimePasswordKey;
import se.pelrabex.security.api.keys.SymmetricKey;
import se.pelrabex.security.api.random.RandomStringGenerator;
import se.pelrabex.security.api.random.SymbolSetPresets;
import se.pelrabex.stubs.keyvault.InMemoryKeyVault;

/**
 * The 002_security library as a caller uses it, printing what each call gave.
 */
public class SecurityExample {

    public static void main(String[] args) throws NoSuchAlgorithmException {
        // createNewHash returns an Optional, so orElseThrow ends the example if hashing fails; the
        // number in UnhashedPassword is the hash version.
        HashedPassword hash = PasswordHandler.createNewHash(new UnhashedPassword("correct horse", 1)).orElseThrow();
        System.out.println("password hash (version 1): " + hash.hash());
        System.out.println("right password ok: " + PasswordHandler.checkPassword(new UnhashedPassword("correct horse", 1), hash).ok());
        System.out.println("wrong password ok: " + PasswordHandler.checkPassword(new UnhashedPassword("wrong horse", 1), hash).ok());

        // A hash made at version 0 and checked with a version-2 password gives back a hashed
        // password as well as ok, and its version and hash are printed.
        HashedPassword old = PasswordHandler.createNewHash(new UnhashedPassword("correct horse", 0)).orElseThrow();
        PasswordCheckResult upgraded = PasswordHandler.checkPassword(new UnhashedPassword("correct horse", 2), old);
        System.out.println("version 0 hash checked at version 2 ok: " + upgraded.ok()
                + ", upgraded to version " + upgraded.hashedPassword().hashVersion() + ": " + upgraded.hashedPassword().hash());

        // One signing key signs both the plain and the encrypted token.
        SymmetricKey signKey = SymmetricKey.create();
        Instant now = Instant.now();
        // Two steps, password then otp, each given an identifier and a path; the state travels in
        // the token as a JSON string claim.
        AuthenticationState state = AuthenticationState.initialState("user-1", "alice",
                List.of(AuthenticationStep.create("password", "/login/password"), AuthenticationStep.create("otp", "/login/otp")));
        JwtClaims claims = JwtClaimsImpl.issuer("example-issuer").subject("alice").issuedAt(now)
                .expiresAt(now.plusSeconds(900)).claim("authentication-state", state.toJSONString()).build();
        String jws = Jwts.sign(claims, signKey);
        // The template fixes only the expected issuer; an empty validation result prints as
        // (refused).
        JwtClaims template = JwtClaimsImpl.forValidation().claim("iss", "example-issuer").build();
        System.out.println("signed token: " + jws);
        System.out.println("validated with the right key, subject: "
                + Jwts.validatePrivatelySigned(jws, template, signKey).map(JwtClaims::subject).orElse("(refused)"));
        System.out.println("validated with a wrong key: "
                + Jwts.validatePrivatelySigned(jws, template, SymmetricKey.create()).map(JwtClaims::subject).orElse("(refused)"));

        SymmetricKey encryptionKey = SymmetricKey.create();
        // Signed with signKey and then encrypted with encryptionKey; validation takes both and
        // reads the authentication state back out of its claim.
        String jwe = Jwts.signAndEncrypt(claims, signKey, encryptionKey);
        System.out.println("encrypted token: " + jwe);
        System.out.println("encrypted token validated, authentication state: " + Jwts.validateEncrypted(jwe, template, signKey, encryptionKey)
                .flatMap(JwtClaims::getAuthenticationState).map(AuthenticationState::toJSONString).orElse("(refused)"));

        // Each call returns a state that the next call builds on: next() passes the password step,
        // challengeCurrentStep attaches the code to the otp step, and the final next() and
        // authenticated() end in session-1.
        AuthenticationState afterPassword = state.next();
        AuthenticationState challenged = afterPassword.challengeCurrentStep("123456");
        AuthenticationState done = challenged.next().authenticated("session-1");
        System.out.println("after the password step, current step: " + afterPassword.getCurrentStep().map(AuthenticationStep::getStepIdentifier).orElse("-")
                + "; after the otp step authenticated: " + done.isAuthenticated() + " in " + done.getSession().orElse("-"));

        OneTimePasswordKey otpKey = OneTimePasswordKey.create();
        OneTimePassword otp = OneTimePassword.create(otpKey, 6);
        // The code is computed from the same raw key bytes for the current 30-second step, so a
        // step boundary passing between this line and the check can change the outcome; abcdef
        // checks a non-numeric code.
        String code = authenticatorAppCode(otpKey.getEncoded());
        System.out.println("TOTP key " + otpKey.encodeAsString() + ", code " + code + " accepted: " + otp.checkOTP(code)
                + ", code 'abcdef' accepted: " + otp.checkOTP("abcdef"));

        // Four symbols are drawn from the word list and printed joined with spaces; the challenge
        // code is six symbols from its own set.
        RandomStringGenerator passphrase = RandomStringGenerator.createGenerator(SymbolSetPresets.XKCDEnglishWordList(), 4);
        RandomStringGenerator challenge = RandomStringGenerator.createGenerator(SymbolSetPresets.simpleChallenge(), 6);
        System.out.println("passphrase: " + passphrase.generateRandomString(" ") + " (" + passphrase.fullKnowledgeEntropy() + " bits)");
        System.out.println("challenge code: " + challenge.generateRandomString() + ", first of " + challenge.permutations() + ": "
                + challenge.getStringAt(BigInteger.ZERO));

        InMemoryKeyVault vault = new InMemoryKeyVault();
        // 32 random bytes make a 256-bit AES key. The vault holds it Base64-encoded as an active
        // secret, and createSymmetricKey is given the vault and that name.
        byte[] aesKeyBytes = new byte[32];
        new SecureRandom().nextBytes(aesKeyBytes);
        vault.storeSecret("data-key", Base64.getEncoder().encodeToString(aesKeyBytes), true);
        SymmetricSecretKey aes = SymmetricKeyFactory.createSymmetricKey("AES", vault, "data-key");
        String secret = aes.encrypt("a text to keep secret");
        System.out.println("AES from the vault: encrypted " + secret + ", decrypted '" + aes.decrypt(secret) + "'");

        // A direct-encryption (DIR) JWE uses encryptionKey itself as the content key, with that
        // key's encryption method; orElseThrow requires the decryption to give a payload.
        Payload payload = Jwts.decryptJWE(Jwts.encryptJWE(new Payload("{\"hello\":\"world\"}"), encryptionKey,
                JWEAlgorithm.DIR, encryptionKey.encryptionMethod(), null), encryptionKey).orElseThrow();
        System.out.println("JWE round trip: " + payload);
    }

    /** What a user's authenticator app shows now for the key (RFC 6238: 30-second steps, HMAC-SHA1, six digits). */
    private static String authenticatorAppCode(byte[] key) throws NoSuchAlgorithmException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The counter is the number of whole 30-second steps since the epoch, as an 8-byte
            // big-endian value: at 90,000 ms it is 3.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
            // Dynamic truncation: the low 4 bits of the last byte give an offset from 0 to 15, and
            // a 20-byte SHA-1 MAC still has 4 bytes from offset 15 (bytes 15 to 18).
            int offset = hash[hash.length - 1] & 0xf;
            // Masking the top bit leaves a non-negative 31-bit number.
            int value = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            // Keeps the last six decimal digits, zero-padded: 1234567 gives 234567 and 42 gives
            // 000042.
            return String.format("%06d", value % 1000000);
        } catch (InvalidKeyException ex) {
            // An InvalidKeyException thrown when the MAC is initialised with the key is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
    }
}
