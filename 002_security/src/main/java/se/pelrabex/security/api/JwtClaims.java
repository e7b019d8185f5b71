package se.pelrabex.security.api;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * A set of JWT claims, either for issuing a token or as a template that a token's claims are
 * validated against.
 */
public interface JwtClaims {
    String issuer();
    String subject();
    Instant issuedAt();
    Date issuedAtDate();
    Instant expiresAt();
    Date expiresAtDate();
    String id();
    Object get(String claimName);
    Set<String> keys();
    Optional<AuthenticationState> getAuthenticationState();
    boolean isValidationClaims();
    boolean hasExpired();
}
