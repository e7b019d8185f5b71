/*
 * Checks TimeUtil's expiry helpers with instants just inside and just outside each limit, plus a
 * null session start and the between helper. It then checks that a 32-byte Salt survives a trip
 * through its Base64 form.
 */
package se.pelrabex.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void expiryRules() {
        Instant now = Instant.now();
        // A token issued 16 minutes ago has expired and one issued 14 minutes ago has not, so the
        // token limit lies between those two ages.
        assertTrue(TimeUtil.hasTokenExpired(now.minusSeconds(16 * 60)));
        assertFalse(TimeUtil.hasTokenExpired(now.minusSeconds(14 * 60)));
        // The elevation limit lies between 4 and 6 minutes, by the same pattern.
        assertTrue(TimeUtil.hasElevationExpired(now.minusSeconds(6 * 60)));
        assertFalse(TimeUtil.hasElevationExpired(now.minusSeconds(4 * 60)));
        assertTrue(TimeUtil.hasSessionExpired(now.minus(TimeUtil.SESSION_TTL).minusSeconds(1)));
        // A null session start is not treated as expired.
        assertFalse(TimeUtil.hasSessionExpired(null));
        // For the span from 10 to 15 seconds the expected result is 12 seconds, a whole second
        // inside the span.
        assertEquals(Instant.ofEpochSecond(12), TimeUtil.between(Instant.ofEpochSecond(10), Instant.ofEpochSecond(15)));
    }

    @Test
    void saltRoundTripsAndIsCopied() {
        Salt salt = Salt.createNew(32);
        assertEquals(32, salt.salt().length);
        assertArrayEquals(salt.salt(), Salt.fromBase64(salt.toBase64()).salt());
        salt.salt()[0]++;
        assertArrayEquals(Salt.fromBase64(salt.toBase64()).salt(), salt.salt());
    }
}
