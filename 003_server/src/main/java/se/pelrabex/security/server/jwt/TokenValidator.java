/*
 * Verifies signed JWT bearer tokens against keys published by an identity provider and returns
 * their claims. A builder collects the provider host, an optional audience and a set of required
 * string claims. The constructor then builds one DefaultJWTProcessor, and validate reuses it for
 * every token. validate strips an optional "Bearer " prefix and parses the compact token. The
 * processor checks the RS256 signature, then runs the custom claims verifier, which enforces exp,
 * iat, nbf, issuer, audience and the required claims. Every rejection reaches the caller as a
 * checked Nimbus or parse exception.
 */
package se.pelrabex.security.server.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TokenValidator {

    /**
     * Built once in the constructor; it holds the remote key source and every claim rule, so
     * validate only has to call it.
     */
    private final DefaultJWTProcessor<SecurityContext> jwtProcessor;

    public static TokenValidatorBuilder newValidator(String idpHost) {
        return new TokenValidatorBuilder(idpHost);
    }

    public TokenValidator(String idpHost, String expectedAudience, Set<String> requiredClaims) throws MalformedURLException {

        this.jwtProcessor = createProcessor(idpHost, expectedAudience, requiredClaims);
    }

    public JWTClaimsSet validate(String token)
            throws BadJOSEException, JOSEException, ParseException {

        String rawToken = stripBearerPrefix(token);
        // A string that is not a compact signed JWT fails in SignedJWT.parse with ParseException
        // before any key is fetched; a bad signature or claim fails inside process.
        return jwtProcessor.process(SignedJWT.parse(rawToken), null);
    }


    public static class TokenValidatorBuilder {
        private String idpHost;
        private String expectedAudience;
        /**
         * Starts empty, so with no withClaim calls only the time, issuer and audience rules apply;
         * adding the same name twice keeps one entry.
         */
        private Set<String> requiredClaims = new HashSet<>();

        public TokenValidatorBuilder(String idpHost) {
            this.idpHost = idpHost;
        }

        /**
         * Leaving this unset or blank turns the audience check off entirely.
         */
        public TokenValidatorBuilder withAudience(String audience) {
            this.expectedAudience = audience;
            return this;
        }

        public TokenValidatorBuilder withClaim(String requiredClaim) {
           requiredClaims.add(requiredClaim);
           return this;
        }

        /**
         * Wraps only MalformedURLException, as an unchecked exception naming the host, so the
         * fluent chain needs no checked handling.
         */
        public TokenValidator build() {
            try {
                return new TokenValidator(idpHost, expectedAudience, requiredClaims);
            } catch (MalformedURLException e) {
                throw new RuntimeException("Invalid idp host: " + idpHost, e);
            }
        }
    }

    /**
     * Only the exact prefix "Bearer " with a capital B and one space is removed: "Bearer
     * abc.def.ghi" becomes "abc.def.ghi", while "bearer abc.def.ghi" is returned unchanged and
     * then fails to parse.
     */
    private String stripBearerPrefix(String token) {
        if (token == null) {
            return null;
        }
        if (token.startsWith("Bearer ")) {
            return token.substring("Bearer ".length());
        }
        return token;
    }

    private DefaultJWTProcessor<SecurityContext> createProcessor(String idpHost, String expectedAudience, Set<String> requiredClaims) throws MalformedURLException {

        // The key set URL and the expected issuer both come from appending fixed realm paths to
        // idpHost, so idpHost must be the scheme and host with no trailing slash, or the issuer
        // string will not match.
        final String jwksUrl = idpHost + "/auth/realms/2c8/protocol/openid-connect/certs";
        final String expectedIssuer = idpHost + "/auth/realms/2c8";

        // With retrying enabled, a failed key fetch is attempted again before the token is
        // rejected.
        final JWKSource<SecurityContext> keySource = JWKSourceBuilder.create(URI.create(jwksUrl).toURL())
                .retrying(true)
                .build();

        final JWSAlgorithm expectedJWSAlg = JWSAlgorithm.RS256;

        // Only RS256 is accepted; a token whose header names any other algorithm finds no key and
        // is rejected.
        final JWSKeySelector<SecurityContext> keySelector =
                new JWSVerificationKeySelector<>(expectedJWSAlg, keySource);

        DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
        jwtProcessor.setJWSKeySelector(keySelector);

        // This verifier replaces the processor's default claims checks, so all time, issuer and
        // audience rules live here, with no clock-skew allowance.
        jwtProcessor.setJWTClaimsSetVerifier(new JWTClaimsSetVerifier<>() {
            @Override
            public void verify(JWTClaimsSet claims, SecurityContext ctx) throws BadJWTException {

                if (claims.getExpirationTime() == null) {
                    throw new BadJWTException("Missing exp");
                }

                if (claims.getIssueTime() == null) {
                    throw new BadJWTException("Missing iat");
                }

                Instant now = Instant.now();
                Instant exp = claims.getExpirationTime().toInstant();

                // Expiry is exact: a token is accepted at the very instant of exp and rejected one
                // moment after it.
                if (now.isAfter(exp)) {
                    throw new BadJWTException("Token expired");
                }

                // nbf is optional; it is checked only when present.
                if (claims.getNotBeforeTime() != null) {
                    Instant nbf = claims.getNotBeforeTime().toInstant();
                    if (now.isBefore(nbf)) {
                        throw new BadJWTException("Token not valid yet");
                    }
                }

                String iss = claims.getIssuer();

                // The issuer must match the derived value as an exact, case-sensitive string.
                if (iss == null || !iss.equals(expectedIssuer)) {
                    throw new BadJWTException("Invalid issuer");
                }

                // Audience check (skip if not configured)
                if (expectedAudience != null && !expectedAudience.isBlank()) {
                    List<String> aud = claims.getAudience();
                    // The token may list other audiences too; it only has to include the
                    // configured one.
                    if (aud == null || !aud.contains(expectedAudience)) {
                        throw new BadJWTException("Invalid audience");
                    }
                }

                // Required claims presence check
                if (requiredClaims != null) {
                    for(String claim : requiredClaims) {
                        String value;
                        try {
                            // A claim that is present but not a string, such as a number or array,
                            // throws ParseException and is reported as invalid. An absent claim
                            // returns null and is reported as missing.
                            value = claims.getStringClaim(claim);
                        } catch (ParseException e) {
                            throw new BadJWTException("Invalid " + claim + " claim");
                        }

                        // An empty string counts as missing, the same as an absent claim.
                        if (value == null || value.isEmpty()) {
                            throw new BadJWTException("Missing " + claim);
                        }
                    }

                }
            }
        });

        return jwtProcessor;
    }
}
