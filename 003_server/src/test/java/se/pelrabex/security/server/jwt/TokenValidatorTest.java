/*
 * Runs TokenValidator against a running identity provider stub that publishes a signing key and
 * signs test tokens. A baseline claim set passes every rule, and each refused case changes one
 * claim on that baseline. The other tests check the Bearer prefix, a validator built with no
 * audience or claim rules, HMAC-signed tokens and tokens signed by a different provider.
 */
package se.pelrabex.security.server.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.stubs.server.IdentityProviderStub;

class TokenValidatorTest {

    private static IdentityProviderStub idp;
    private static TokenValidator validator;

    @BeforeAll
    static void start() throws Exception {
        idp = new IdentityProviderStub(0);
        // The shared validator requires the audience approve and a url claim. The refused cases
        // below rely on both rules.
        validator = TokenValidator.newValidator(idp.host()).withAudience("approve").withClaim("url").build();
    }

    @AfterAll
    static void stop() {
        idp.close();
    }

    /**
     * The baseline passes every rule. Its audience list also holds another entry, so one matching
     * audience is enough.
     */
    private static JWTClaimsSet.Builder valid() {
        Instant now = Instant.now();
        return new JWTClaimsSet.Builder().issuer(idp.issuer()).subject("alice").audience(List.of("approve", "other"))
                .issueTime(Date.from(now)).expirationTime(Date.from(now.plusSeconds(300))).claim("url", "http://127.0.0.1");
    }

    /**
     * Applies one change to a fresh baseline and has the stub sign the result.
     */
    private static String token(UnaryOperator<JWTClaimsSet.Builder> change) throws Exception {
        return idp.sign(change.apply(valid()).build());
    }

    @Test
    void validTokenGivesItsClaims() throws Exception {
        assertEquals("alice", validator.validate(token(b -> b)).getSubject());
        // A "Bearer " prefix is stripped before the token is parsed.
        assertEquals("http://127.0.0.1", validator.validate("Bearer " + token(b -> b)).getStringClaim("url"));
    }

    @Test
    void claimRulesRefuseTokens() throws Exception {
        Instant now = Instant.now();
        // Each change breaks exactly one rule. An expired, missing or not-yet-valid time is
        // refused. An issuer that differs even by a trailing slash is refused, as is a missing
        // issuer or a foreign audience. A url claim is refused when it is missing, empty or not a
        // string.
        List<UnaryOperator<JWTClaimsSet.Builder>> refused = List.of(
                b -> b.expirationTime(Date.from(now.minusSeconds(1))),
                b -> b.expirationTime(null),
                b -> b.issueTime(null),
                b -> b.notBeforeTime(Date.from(now.plusSeconds(60))),
                b -> b.issuer(idp.issuer() + "/"),
                b -> b.issuer(null),
                b -> b.audience("someone-else"),
                b -> b.claim("url", null),
                b -> b.claim("url", ""),
                b -> b.claim("url", 5));
        for (UnaryOperator<JWTClaimsSet.Builder> change : refused) {
            String token = token(change);
            assertThrows(BadJOSEException.class, () -> validator.validate(token));
        }
        TokenValidator noAudience = TokenValidator.newValidator(idp.host()).build();
        // Without an audience rule or required claims, a token with neither audience nor url is
        // accepted. The cast picks the single-string audience overload.
        assertEquals("alice", noAudience.validate(token(b -> b.audience((String) null).claim("url", null))).getSubject());
    }

    @Test
    void onlyRs256TokensFromThePublishedKeyPass() throws Exception {
        SignedJWT hmac = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), valid().build());
        hmac.sign(new MACSigner(new byte[32]));
        // Good claims signed with HS256 are refused, because only RSA tokens signed with the
        // published key pass.
        assertThrows(BadJOSEException.class, () -> validator.validate(hmac.serialize()));

        try (IdentityProviderStub otherIdp = new IdentityProviderStub(0)) {
            String foreign = otherIdp.sign(valid().build());
            // Tokens signed by a second stub with its own key are refused.
            assertThrows(BadJOSEException.class, () -> validator.validate(foreign));
        }
        // The prefix check is case sensitive: "bearer " is left in place, and parsing fails with
        // ParseException, not BadJOSEException.
        assertThrows(java.text.ParseException.class, () -> validator.validate("bearer " + token(b -> b)));
    }
}
