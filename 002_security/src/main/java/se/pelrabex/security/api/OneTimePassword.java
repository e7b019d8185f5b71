/*
 * Computes time-based one-time passwords from a Base32 secret. create reads the clock, derives the
 * counter for the current 30-second window and for the one before it, and runs HMAC-SHA1 over each
 * counter. It cuts each digest down to a number below 10^symbols and left-pads it with zeros to
 * the requested width. The two codes are held in an immutable instance, and checkOTP accepts a
 * code that matches either one, so a code entered just after a window boundary still passes.
 */
package se.pelrabex.security.api;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

import se.pelrabex.security.api.keys.OneTimePasswordKey;

public final class OneTimePassword {
    
    /**
     * Window length in milliseconds: 30 seconds gives 30000, so a clock reading of 95000 ms falls
     * in window 3.
     */
    private static final long TIME_WINDOW_SIZE = Duration.ofSeconds(30).toMillis();
    
    private final String current;
    private final String previous;
    
    private OneTimePassword(String current, String previous) {
        this.current = current;
        this.previous = previous;
    }
    
    /**
     * Checks a supplied one-time-password against the current and the previous time window.
     *
     * @return true if the supplied password matches either of them.
     */
    public boolean checkOTP(String supplied) {
        // The operator || short-circuits, so the previous-window comparison runs only when the
        // current one fails.
        return Security.stringCompare(current, supplied) || Security.stringCompare(previous, supplied);
    }
    
    String current() {
        return current;
    }
    
    String previous() {
        return previous;
    }
    
    public static OneTimePassword create(OneTimePasswordKey key, int symbols) {
        return create(key.encodeAsString(), symbols);
    }
    
    public static OneTimePassword create(String secret, int symbols) {
        long now = System.currentTimeMillis();
        // Integer division yields the window counter; message - 1 below is the window just before
        // it.
        long message = now / TIME_WINDOW_SIZE;
        int totpCurrent = totp(secret, symbols, message);
        int totpPrevious = totp(secret, symbols, message - 1);
        StringBuilder current = new StringBuilder(Integer.toString(totpCurrent));
        // Left-pads with zeros to exactly symbols characters; for example, 4567 with symbols 6
        // becomes "004567".
        while (current.length() != symbols) {
            current.insert(0, "0");
        }
        StringBuilder previous = new StringBuilder(Integer.toString(totpPrevious));
        while (previous.length() != symbols) {
            previous.insert(0, "0");
        }
        
        return new OneTimePassword(current.toString(), previous.toString());
    }
    
    private static int totp(String secret, int symbols, long message) {
        // The secret is decoded again on every call, so create decodes it twice, once per window.
        byte[] key = new Base32().decode(secret);
        
        byte[] hmacHash = totpHmacSHA1(message, key);
        
        // Dynamic truncation: take four bytes at the offset given by the last byte.
        int offset = hmacHash[hmacHash.length - 1] & 0xf;
        // Masking the top byte with 0x7f clears the sign bit, so truncatedHash is never negative
        // and the modulo below gives a value from 0 to dividend - 1.
        int truncatedHash = (hmacHash[offset] & 0x7f) << 24;
        truncatedHash |= (hmacHash[offset + 1] & 0xff) << 16;
        truncatedHash |= (hmacHash[offset + 2] & 0xff) << 8;
        truncatedHash |= (hmacHash[offset + 3] & 0xff);
        
        // Create 10 to the power of 'symbols', e.g. 10000000 = 10 ^ 7
        int dividend = 10;
        for (int i = symbols; i > 1; i--) {
            dividend *= 10;
        }
        
        // With symbols 6 the dividend is 1000000, so 123456789 becomes 456789.
        truncatedHash = truncatedHash % dividend;
        
        return truncatedHash;
    }
    
    private static byte[] totpHmacSHA1(long clockStep, byte[] secret) {
        try {
            // The counter becomes the 8-byte HMAC message, in ByteBuffer's default big-endian
            // order.
            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.putLong(clockStep);
            byte[] data = bb.array();
            SecretKeySpec signingKey = new SecretKeySpec(secret, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            // A missing HmacSHA1 provider or a rejected key surfaces as an unchecked exception out
            // of create.
            throw new RuntimeException(ex);
        }
    }
    
}
