/*
 * Holds salt bytes, either freshly made with SecureRandom or restored from Base64, and writes them
 * back as Base64 for storage. salt() hands out a copy, so callers cannot change the held bytes.
 */
package se.pelrabex.security;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class Salt {
    private final byte[] salt;

    private Salt(byte[] salt) {
        this.salt = salt;
    }

    public static Salt createNew(int size) {
        return new Salt(createSalt(size));
    }

    /**
     * Throws IllegalArgumentException if the string is not valid Base64.
     */
    public static Salt fromBase64(String salt) {
        return new Salt(Base64.getDecoder().decode(salt));
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(salt);
    }

    public byte[] salt() {
        return Arrays.copyOf(salt, salt.length);
    }

    /**
     * A size of 0 gives an empty salt; a negative size throws NegativeArraySizeException.
     */
    private static byte[] createSalt(int size) {
        byte[] bytes = new byte[size];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(bytes);
        return bytes;
    }
}
