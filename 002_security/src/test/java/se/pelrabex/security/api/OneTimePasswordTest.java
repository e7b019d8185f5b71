/*
 * Checks that OneTimePassword instances built from the same key, once as a key object and once
 * from its string encoding, accept each other's codes. It also checks that a key round-trips
 * through its raw bytes and through Base64.
 */
package se.pelrabex.security.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.pelrabex.security.api.keys.OneTimePasswordKey;

class OneTimePasswordTest {

    @Test
    void codesFromTheSameKeyAreAccepted() {
        OneTimePasswordKey key = OneTimePasswordKey.create();
        OneTimePassword server = OneTimePassword.create(key, 6);
        OneTimePassword device = OneTimePassword.create(key.encodeAsString(), 6);
        assertEquals(6, server.current().length());
        // The time window can roll over between the two calls, so either the device's current code
        // or its previous code must be accepted.
        assertTrue(server.checkOTP(device.current()) || server.checkOTP(device.previous()));
        // The previous window's code is still accepted.
        assertTrue(server.checkOTP(server.previous()));
        assertFalse(server.checkOTP("abcdef"));
        // Non-digit input and null are both rejected without throwing.
        assertFalse(server.checkOTP(null));
    }

    @Test
    void keyRoundTripsThroughBytesAndBase64() {
        OneTimePasswordKey key = OneTimePasswordKey.create();
        assertTrue(OneTimePasswordKey.isOneTimePasswordKey(key));
        // Base64 of the raw encoded bytes, not the key's own string encoding.
        String base64 = java.util.Base64.getEncoder().encodeToString(key.getEncoded());
        assertEquals(key.encodeAsString(), OneTimePasswordKey.from(base64).encodeAsString());
        String code = OneTimePassword.create(key, 8).current();
        // An 8-digit code made with the original key checks out against a key rebuilt from its
        // bytes.
        assertTrue(OneTimePassword.create(OneTimePasswordKey.from(key.getEncoded()), 8).checkOTP(code));
    }
}
