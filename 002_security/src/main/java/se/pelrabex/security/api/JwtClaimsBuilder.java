/*
 * Fluent contract: each setter returns the builder for chaining, and build() produces the finished
 * JwtClaims.
 */
package se.pelrabex.security.api;

import java.time.Instant;

public interface JwtClaimsBuilder {
    JwtClaimsBuilder subject(String subject);
    JwtClaimsBuilder issuedAt(Instant instant);
    JwtClaimsBuilder expiresAt(Instant instant);
    JwtClaimsBuilder claim(String claimName, Object claimValue);
    JwtClaims build();
}
