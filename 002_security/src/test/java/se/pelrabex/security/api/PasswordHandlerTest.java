/*
 * Checks PasswordHandler. It hashes and verifies at hash versions 0 to 2, rehashes when a password
 * that matches an older hash is presented at a newer version, and refuses lower or unknown
 * versions. It also checks Security.stringCompare on equal, different, longer and null strings.
 */
package se.pelrabex.security.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import se.pelrabex.security.Salt;

class PasswordHandlerTest {

    /**
     * Hashes at the given version. orElseThrow fails the test if the version is not supported.
     */
    private static HashedPassword hash(String clearText, int version) {
        return PasswordHandler.createNewHash(new UnhashedPassword(clearText, version)).orElseThrow();
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2})
    void hashAndCheckEachVersion(int version) {
        HashedPassword stored = hash("secret", version);
        assertEquals(version, stored.hashVersion());

        PasswordCheckResult right = PasswordHandler.checkPassword(new UnhashedPassword("secret", version), stored);
        assertTrue(right.ok());
        // At the same version, a match returns the stored hash object itself, with no rehash.
        assertSame(stored, right.hashedPassword());

        PasswordCheckResult wrong = PasswordHandler.checkPassword(new UnhashedPassword("Secret", version), stored);
        assertFalse(wrong.ok());
        // A failed check carries no hashed password, and a single changed letter case is enough to
        // fail.
        assertNull(wrong.hashedPassword());
    }

    @Test
    void matchAtNewerVersionReturnsRehashedPassword() {
        HashedPassword stored = hash("secret", 0);
        // The stored hash is at version 0 and the check is made at version 1.
        PasswordCheckResult result = PasswordHandler.checkPassword(new UnhashedPassword("secret", 1), stored);
        assertTrue(result.ok());
        assertEquals(1, result.hashedPassword().hashVersion());
        // The match gives a new version-1 hash that differs from the stored one. The next check
        // verifies against that new hash.
        assertNotEquals(stored.hash(), result.hashedPassword().hash());
        assertTrue(PasswordHandler.checkPassword(new UnhashedPassword("secret", 1), result.hashedPassword()).ok());
    }

    @Test
    void lowerOrUnknownVersionsFail() {
        // A check at a lower version than the stored hash fails, even with the right password.
        assertFalse(PasswordHandler.checkPassword(new UnhashedPassword("secret", 0), hash("secret", 1)).ok());
        // Version 3 cannot be hashed, so the result is empty.
        assertTrue(PasswordHandler.createNewHash(new UnhashedPassword("secret", 3)).isEmpty());
        HashedPassword unknown = new HashedPassword("abc", Salt.createNew(8), 7);
        // A stored hash with an unknown version never matches.
        assertFalse(PasswordHandler.checkPassword(new UnhashedPassword("secret", 7), unknown).ok());
    }

    @Test
    void secretsCompareOnlyWhenEqualAndNotNull() {
        assertTrue(Security.stringCompare("abc", "abc"));
        assertFalse(Security.stringCompare("abc", "abd"));
        assertFalse(Security.stringCompare("abc", "abcd"));
        // Two nulls do not count as equal, so a missing secret never matches.
        assertFalse(Security.stringCompare(null, null));
        assertFalse(Security.stringCompare("abc", null));
    }
}
