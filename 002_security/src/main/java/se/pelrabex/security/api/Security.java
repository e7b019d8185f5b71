package se.pelrabex.security.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Security helpers shared by the password and one-time password checks.
 */
public final class Security {
    private Security() {}

    /**
     * Compares two secrets in a time that does not depend on where they differ. A null never
     * matches, not even another null.
     */
    public static boolean stringCompare(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
