/*
 * Defines fixed lifetimes for sessions (30 days), tokens (15 minutes) and elevations (5 minutes).
 * Helpers add a lifetime to a creation time and test whether the result has passed. Every expiry
 * check reads the clock through now(), so that is the single time source here. Each Date overload
 * converts to Instant and delegates to the Instant version.
 */
package se.pelrabex.security;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

public class TimeUtil {
    public static final Duration SESSION_TTL = Duration.ofDays(30);
    public static final Duration TOKEN_TTL = Duration.ofMinutes(15);
    public static final Duration ELEVATION_TTL = Duration.ofMinutes(5);

    /**
     * Same moment as now(), as a java.util.Date.
     */
    public static Date nowDate() {
        return Date.from(now());
    }

    public static Instant now() {
        return Instant.now();
    }

    /**
     * Midpoint at whole-second precision, with fractions of a second dropped; for example 10 s and
     * 15 s give 25 / 2 = 12 s.
     */
    public static Instant between(Instant time1, Instant time2) {
        return Instant.ofEpochSecond((time1.getEpochSecond() + time2.getEpochSecond()) / 2);
    }

    public static Instant sessionExpiration(Instant sessionCreated) {
        return sessionCreated.plus(SESSION_TTL);
    }

    public static Instant sessionExpiration(Date sessionCreated) {
        return sessionExpiration(sessionCreated.toInstant());
    }

    public static Date sessionExpirationDate(Date sessionCreated) {
        return Date.from(sessionExpiration(sessionCreated.toInstant()));
    }

    public static Date sessionExpirationDate(Instant sessionCreated) {
        return Date.from(sessionExpiration(sessionCreated));
    }

    /**
     * A null creation time counts as not expired. For example, a session created 31 days ago
     * expired 1 day ago, so this returns true. The test is strict: exactly at the expiry instant
     * it is still false.
     */
    public static boolean hasSessionExpired(Instant sessionCreated) {
        return sessionCreated != null && sessionExpiration(sessionCreated).isBefore(now());
    }

    public static Instant tokenExpiration(Instant tokenCreated) {
        return tokenCreated.plus(TOKEN_TTL);
    }

    public static Instant tokenExpiration(Date tokenCreated) {
        return tokenExpiration(tokenCreated.toInstant());
    }

    public static Date tokenExpirationDate(Date tokenCreated) {
        return Date.from(tokenExpiration(tokenCreated.toInstant()));
    }

    public static Date tokenExpirationDate(Instant tokenCreated) {
        return Date.from(tokenExpiration(tokenCreated));
    }

    /**
     * Same rule for tokens: a null time gives false, and a token created 16 minutes ago gives
     * true.
     */
    public static boolean hasTokenExpired(Instant instant) {
        return instant != null && tokenExpiration(instant).isBefore(now());
    }

    public static Instant elevationExpiration(Instant elevationCreated) {
        return elevationCreated.plus(ELEVATION_TTL);
    }

    public static Instant elevationExpiration(Date elevationCreated) {
        return elevationExpiration(elevationCreated.toInstant());
    }

    public static Date elevationExpirationDate(Date elevationCreated) {
        return Date.from(elevationExpiration(elevationCreated.toInstant()));
    }

    public static Date elevationExpirationDate(Instant elevationCreated) {
        return Date.from(elevationExpiration(elevationCreated));
    }

    /**
     * Same rule with the 5-minute lifetime: a null time gives false, and an elevation created 6
     * minutes ago gives true.
     */
    public static boolean hasElevationExpired(Instant instant) {
        return instant != null && elevationExpiration(instant).isBefore(now());
    }
}
