/*
 * Holds an immutable set of JWT claims in one unmodifiable map keyed by the registered names (iss,
 * sub, iat, exp, jti) and by custom names. Instances come from a JwtClaimsBuilderImpl obtained
 * through issuer() or forValidation(). The constructor writes the standard values over the extra
 * claims and drops an authentication-state claim it cannot parse. Accessors read the map by
 * expected type and return null when the stored value has another type. hasExpired() compares exp
 * with TimeUtil.now().
 */
package se.pelrabex.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.security.api.AuthenticationState;
import se.pelrabex.security.api.JwtClaims;
import se.pelrabex.security.api.JwtClaimsBuilder;

public final class JwtClaimsImpl implements JwtClaims {

    public static final String ID = "jti";
    public static final String ISSUER = "iss";
    public static final String SUBJECT = "sub";
    public static final String ISSUED_AT = "iat";
    public static final String EXPIRES_AT = "exp";
    /**
     * Custom claim that carries an AuthenticationState as a JSON string.
     */
    public static final String AUTHENTICATION_STATE = "authentication-state";

    /**
     * True when built through forValidation(); in that case standard claims may be absent.
     */
    private final boolean isValidationClaims;
    private final Map<String, Object> claims;

    JwtClaimsImpl(String issuer, String subject, Instant issuedAt, Instant expiresAt, Map<String, Object> claims, boolean isValidationClaims) {
        // Copying the map means later changes to the caller's map cannot reach this object.
        HashMap<String, Object> allClaims = claims == null ? new HashMap<>() : new HashMap<>(claims);

        // Verify that all token claims are present if this object should be used to build a JWT
        if (!isValidationClaims) {
            Objects.requireNonNull(issuer);
            Objects.requireNonNull(subject);
            Objects.requireNonNull(issuedAt);
            Objects.requireNonNull(expiresAt);

            // These puts come after the copy, so they overwrite any entry of the same name from
            // the extra claims map.
            allClaims.put(ISSUER, issuer);
            allClaims.put(SUBJECT, subject);
            allClaims.put(ISSUED_AT, issuedAt);
            allClaims.put(EXPIRES_AT, expiresAt);
        } else { // Just add the claims as they are, do not require that the token claims set exist here
            if (issuer != null) {
                allClaims.put(ISSUER, issuer);
            }
            if (subject != null) {
                allClaims.put(SUBJECT, subject);
            }
            if (issuedAt != null) {
                allClaims.put(ISSUED_AT, issuedAt);
            }
            if (expiresAt != null) {
                allClaims.put(EXPIRES_AT, expiresAt);
            }
        }

        // The state claim is kept only if it is a String that AuthenticationState.parse accepts. A
        // non-String value or unparsable JSON is removed, so getAuthenticationState later finds
        // either a parsable string or nothing.
        Object authState = allClaims.get(AUTHENTICATION_STATE);
        if (authState != null) {
            if (authState instanceof String) {
                AuthenticationState state = AuthenticationState.parse((String) authState);
                if (state == null) {
                    allClaims.remove(AUTHENTICATION_STATE);
                }
            } else {
                allClaims.remove(AUTHENTICATION_STATE);
            }
        }

        // Wrapped as unmodifiable, so the key set that keys() hands out cannot be changed by
        // callers either.
        this.claims = Collections.unmodifiableMap(allClaims);
        this.isValidationClaims = isValidationClaims;
    }

    /**
     * Starts a builder for a token to be issued; build() will also require subject, issuedAt and
     * expiresAt.
     */
    public static JwtClaimsBuilder issuer(String issuer) {
        return new JwtClaimsBuilderImpl(issuer);
    }

    /**
     * Starts a builder that requires none of the standard claims.
     */
    public static JwtClaimsBuilder forValidation() {
        return new JwtClaimsBuilderImpl();
    }

    @Override
    public String issuer() {
        return getString(ISSUER);
    }

    @Override
    public String subject() {
        return getString(SUBJECT);
    }

    @Override
    public Instant issuedAt() {
        return getInstant(ISSUED_AT);
    }

    @Override
    public Date issuedAtDate() {
        // Date.from throws NullPointerException when iat is absent, which validation claims allow.
        return Date.from(issuedAt());
    }

    @Override
    public Instant expiresAt() {
        return getInstant(EXPIRES_AT);
    }

    @Override
    public Date expiresAtDate() {
        return Date.from(expiresAt());
    }

    @Override
    public String id() {
        return getString(ID);
    }

    @Override
    public Object get(String claimName) {
        if (claimName == null) {
            return null;
        }
        switch (claimName) {
            case ISSUER:
                return issuer();
            case ISSUED_AT:
                return issuedAt();
            case SUBJECT:
                return subject();
            case EXPIRES_AT:
                return expiresAt();
            case AUTHENTICATION_STATE:
                return getAuthenticationState();
            case ID:
                return id();
            default:
                return claims.get(claimName);
        }
    }

    @Override
    public Set<String> keys() {
        return claims.keySet();
    }

    @Override
    public Optional<AuthenticationState> getAuthenticationState() {
        // The JSON string is parsed again on every call. A Jackson parse failure, which is an
        // IOException, gives an empty Optional.
        Object o = claims.get(AUTHENTICATION_STATE);
        if (o instanceof String) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return Optional.of(mapper.readValue((String) o, AuthenticationState.class));
            } catch (IOException ex) {
                return Optional.empty();
            }

        }
        return Optional.empty();
    }

    @Override
    public boolean isValidationClaims() {
        return isValidationClaims;
    }

    @Override
    public boolean hasExpired() {
        // A missing exp, or one that is not an Instant, counts as expired. The comparison is
        // strict, so an exp equal to now is not yet expired.
        Instant expires = getInstant(EXPIRES_AT);
        if (expires == null) {
            return true;
        }
        return expires.isBefore(TimeUtil.now());
    }

    private String getString(String claimName) {
        Object o = claims.get(claimName);
        if (o instanceof String) {
            return (String) o;
        }
        return null;
    }

    private Instant getInstant(String claimName) {
        Object o = claims.get(claimName);
        if (o instanceof Instant) {
            return (Instant) o;
        }
        return null;
    }
}
