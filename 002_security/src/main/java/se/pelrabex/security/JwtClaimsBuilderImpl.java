/*
 * Collects the issuer, subject, issue time, expiry time and extra claims through chained setters,
 * then passes them all to the JwtClaimsImpl constructor in build(). The issuer constructor makes a
 * builder whose build() requires all four standard values. The no-arg constructor makes a
 * validation builder that accepts any subset of them. claim() sends the standard claim names into
 * the dedicated fields, so each standard value is held in one place only.
 */
package se.pelrabex.security;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import se.pelrabex.security.api.JwtClaimsBuilder;

public final class JwtClaimsBuilderImpl implements JwtClaimsBuilder {
    /**
     * Set to true only by the no-arg constructor; it turns off the null checks in build() and is
     * passed on to the claims object.
     */
    private final boolean isValidationBuilder;
    private String issuer;
    private String subject;
    private Instant issuedAt;
    private Instant expires;
    /**
     * Created on the first claim() call; if claim() is never called it stays null, which
     * JwtClaimsImpl treats as an empty map.
     */
    private Map<String, Object> claims;

    JwtClaimsBuilderImpl(String issuer) {
        this.issuer = issuer;
        this.isValidationBuilder = false;
    }

    JwtClaimsBuilderImpl() {
        this.isValidationBuilder = true;
    }

    @Override
    public JwtClaimsBuilderImpl subject(String subject) {
        this.subject = subject;
        return this;
    }

    @Override
    public JwtClaimsBuilderImpl issuedAt(Instant instant) {
        this.issuedAt = instant;
        return this;
    }

    @Override
    public JwtClaimsBuilderImpl expiresAt(Instant instant) {
        this.expires = instant;
        return this;
    }

    @Override
    public JwtClaimsBuilderImpl claim(String claimName, Object claimValue) {
        Objects.requireNonNull(claimName);
        Objects.requireNonNull(claimValue);
        if (claims == null) {
            claims = new HashMap<>();
        }

        // A standard name with a matching type goes to its field; for example claim("iat", new
        // Date(0)) sets issuedAt to the epoch Instant. A standard name with any other type, such
        // as "exp" given as a Long, falls through to the generic map.
        if (JwtClaimsImpl.ISSUER.equals(claimName) && claimValue instanceof String) {
            this.issuer = (String) claimValue;
        } else if (JwtClaimsImpl.SUBJECT.equals(claimName) && claimValue instanceof String) {
            this.subject = (String) claimValue;
        } else if (JwtClaimsImpl.ISSUED_AT.equals(claimName) && claimValue instanceof Instant) {
            this.issuedAt = (Instant) claimValue;
        } else if (JwtClaimsImpl.ISSUED_AT.equals(claimName) && claimValue instanceof Date) {
            this.issuedAt = ((Date) claimValue).toInstant();
        } else if (JwtClaimsImpl.EXPIRES_AT.equals(claimName) && claimValue instanceof Instant) {
            this.expires = (Instant) claimValue;
        } else if (JwtClaimsImpl.EXPIRES_AT.equals(claimName) && claimValue instanceof Date) {
            this.expires = ((Date) claimValue).toInstant();
        } else {
            claims.put(claimName, claimValue);
        }
        return this;
    }

    @Override
    public JwtClaimsImpl build() {
        // A builder that is not for validation fails here with NullPointerException if any of the
        // four standard values was never set.
        if (!isValidationBuilder) {
            Objects.requireNonNull(issuer);
            Objects.requireNonNull(subject);
            Objects.requireNonNull(issuedAt);
            Objects.requireNonNull(expires);
        }
        return new JwtClaimsImpl(issuer, subject, issuedAt, expires, claims, isValidationBuilder);
    }
}
