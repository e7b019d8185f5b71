/*
 * Exercises Jwts end to end. It signs claims with an HMAC key or an RSA key, signs and then
 * encrypts them, and validates the result against a template of required claims. The tests cover
 * key lists, wrong keys, expiry, refused validation templates and raw JWE and JWS payloads.
 * TEMPLATE asks for iss equal to issuer and role equal to admin, so the claims helper builds
 * passing tokens unless a test changes the role or the expiry.
 */
package se.pelrabex.security.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.security.JwtClaimsImpl;
import se.pelrabex.security.api.AuthenticationState.AuthenticationStep;
import se.pelrabex.security.api.keys.AsymmetricKey;
import se.pelrabex.security.api.keys.SymmetricKey;

class JwtsTest {

    private static final SymmetricKey SIGN_KEY = SymmetricKey.create();
    /**
     * A256CBC-HS512 with direct encryption takes a 64-byte key, which matches the length of this
     * key.
     */
    private static final SymmetricKey ENCRYPTION_KEY = SymmetricKey.fromBytes(new byte[64]);
    /**
     * A validation template holds only the claims a token must match. The signing methods below
     * refuse it.
     */
    private static final JwtClaims TEMPLATE = JwtClaimsImpl.forValidation().claim("iss", "issuer").claim("role", "admin").build();

    /**
     * Builds claims that can be signed: issuer, subject, issue time, expiry and role are all set.
     */
    private static JwtClaims claims(Instant expires, String role) {
        Instant now = Instant.now();
        return JwtClaimsImpl.issuer("issuer").subject("alice").issuedAt(now).expiresAt(expires).claim("role", role).build();
    }

    private static JwtClaims claims() {
        return claims(Instant.now().plusSeconds(600), "admin");
    }

    @Test
    void signAndValidate() {
        String jws = Jwts.sign(claims(), SIGN_KEY);
        assertTrue(Jwts.isPrivatelySigned(jws));
        assertFalse(Jwts.isEncrypted(jws));
        // A single matching key validates and gives back the claims.
        assertEquals("alice", Jwts.validatePrivatelySigned(jws, TEMPLATE, SIGN_KEY).orElseThrow().subject());
        // With a list of keys, one matching key is enough, even when it is not first.
        assertTrue(Jwts.validatePrivatelySigned(jws, TEMPLATE, List.of(SymmetricKey.create(), SIGN_KEY)).isPresent());
        assertTrue(Jwts.validatePrivatelySigned(jws, TEMPLATE, SymmetricKey.create()).isEmpty());
        // An empty key list yields empty and does not throw.
        assertTrue(Jwts.validatePrivatelySigned(jws, TEMPLATE, List.of()).isEmpty());
        // Text that cannot be parsed as a token throws JWTException, while a bad signature or a
        // claim mismatch only yields empty.
        assertThrows(JWTException.class, () -> Jwts.validatePrivatelySigned("not a token", TEMPLATE, SIGN_KEY));
    }

    @Test
    void claimsMustMatchTheTemplateAndNotBeExpired() {
        // The signature is good but role is user, not admin, so the template match fails.
        assertTrue(Jwts.validatePrivatelySigned(Jwts.sign(claims(Instant.now().plusSeconds(600), "user"), SIGN_KEY), TEMPLATE, SIGN_KEY).isEmpty());
        // This token expired 5 seconds ago.
        String expired = Jwts.sign(claims(Instant.now().minusSeconds(5), "admin"), SIGN_KEY);
        assertTrue(Jwts.validatePrivatelySigned(expired, TEMPLATE, SIGN_KEY).isEmpty());
        // With a null template the same expired token passes, so expiry is checked only when a
        // template is given.
        assertTrue(Jwts.validatePrivatelySigned(expired, null, SIGN_KEY).isPresent());
    }

    @Test
    void validationClaimsAreRefusedForSigning() {
        // Each of the three signing methods refuses validation claims, and signRSA does so even
        // with a null key.
        assertThrows(JWTException.class, () -> Jwts.sign(TEMPLATE, SIGN_KEY));
        assertThrows(JWTException.class, () -> Jwts.signAndEncrypt(TEMPLATE, SIGN_KEY, ENCRYPTION_KEY));
        assertThrows(JWTException.class, () -> Jwts.signRSA(TEMPLATE, null));
    }

    @Test
    void signAndEncryptCarriesTheAuthenticationState() {
        AuthenticationState state = AuthenticationState.initialState("id-1", "alice", List.of(AuthenticationStep.create("otp", "/otp")));
        Instant now = Instant.now();
        // The state travels as a JSON string in the authentication-state claim.
        JwtClaims claims = JwtClaimsImpl.issuer("issuer").subject("alice").issuedAt(now).expiresAt(now.plusSeconds(60))
                .claim("authentication-state", state.toJSONString()).build();

        String jwe = Jwts.signAndEncrypt(claims, SIGN_KEY, ENCRYPTION_KEY);
        assertTrue(Jwts.isEncrypted(jwe));
        assertFalse(Jwts.isPrivatelySigned(jwe));
        // An empty validation template demands no claims, so this test turns on the keys and on
        // the state carried in the claims.
        JwtClaims read = Jwts.validateEncrypted(jwe, JwtClaimsImpl.forValidation().build(), SIGN_KEY, ENCRYPTION_KEY).orElseThrow();
        assertEquals(state, read.getAuthenticationState().orElseThrow());
        // A wrong signing key or a different encryption key yields empty, not an exception.
        assertTrue(Jwts.validateEncrypted(jwe, null, SymmetricKey.create(), ENCRYPTION_KEY).isEmpty());
        byte[] otherBytes = new byte[64];
        java.util.Arrays.fill(otherBytes, (byte) 1);
        assertTrue(Jwts.validateEncrypted(jwe, null, SIGN_KEY, SymmetricKey.fromBytes(otherBytes)).isEmpty());
    }

    @Test
    void signRsaAndValidate() {
        AsymmetricKey key = AsymmetricKey.create();
        String jws = Jwts.signRSA(claims(), key);
        // An RSA-signed token is not reported as privately signed.
        assertFalse(Jwts.isPrivatelySigned(jws));
        assertEquals("alice", Jwts.validateRSASigned(jws, TEMPLATE, key).orElseThrow().subject());
        assertTrue(Jwts.validateRSASigned(jws, TEMPLATE, AsymmetricKey.create()).isEmpty());
    }

    @Test
    void jweAndJwsPayloads() {
        String jwe = Jwts.encryptJWE(new Payload("hello"), ENCRYPTION_KEY, JWEAlgorithm.DIR, EncryptionMethod.A256CBC_HS512, null);
        assertEquals("hello", Jwts.decryptJWE(jwe, ENCRYPTION_KEY).orElseThrow().toString());
        // With this 64-byte key, A128GCM in direct mode is refused with JWTException.
        assertThrows(JWTException.class, () -> Jwts.encryptJWE(new Payload("hello"), ENCRYPTION_KEY, JWEAlgorithm.DIR, EncryptionMethod.A128GCM, null));

        JWSObject jws = Jwts.signJWS(new Payload("hello"), SIGN_KEY);
        assertTrue(Jwts.verifySignedJWS(jws, SIGN_KEY));
        assertFalse(Jwts.verifySignedJWS(jws, SymmetricKey.create()));
    }

    @Test
    void validationBuilderNeedsNoTokenFields() {
        JwtClaims template = JwtClaimsImpl.forValidation().claim("iat", 5L).build();
        // The validation builder takes iat as an ordinary claim, so issuedAt() stays null while
        // the key is still listed.
        assertTrue(template.isValidationClaims());
        assertNull(template.issuedAt());
        assertTrue(template.keys().contains("iat"));
        // A non-validation build needs more than an issuer, and one with only an issuer fails with
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> JwtClaimsImpl.issuer("issuer").build());
        JwtClaims withBadState = JwtClaimsImpl.forValidation().claim("authentication-state", "not json").build();
        // An authentication-state value that is not JSON is dropped from the claims instead of
        // failing the build.
        assertFalse(withBadState.keys().contains("authentication-state"));
    }
}
