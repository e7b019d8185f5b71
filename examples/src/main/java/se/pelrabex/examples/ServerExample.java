/*
 * Runs the server library in three separate parts. First it validates a token signed by an
 * IdentityProviderStub, then signs the same claims with a foreign issuer and prints the refusal.
 * Next, in a Weld container with discovery off, a CachedKeyVault over the shared in-memory vault
 * is read before and after the vault stores a newer key, and again after handleKeyRotation. Last
 * it fetches a mail access token twice from an AzureAdStub on port 443 and prints how many tokens
 * were issued.
 */
package se.pelrabex.examples;

import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

import se.pelrabex.security.api.keys.KeyNames;
import se.pelrabex.security.api.keys.KeyVault;
import se.pelrabex.security.api.keys.SymmetricKey;
import se.pelrabex.security.server.jwt.TokenValidator;
import se.pelrabex.security.server.keyvault.CachedKeyVault;
import se.pelrabex.security.server.mail.azure.AzureSmtpAccessTokenProvider;
import se.pelrabex.security.server.servicebusconsumer.BaseServiceBusConsumer;
import se.pelrabex.stubs.keyvault.InMemoryKeyVault;
import se.pelrabex.stubs.server.AzureAdStub;
import se.pelrabex.stubs.server.IdentityProviderStub;
import se.pelrabex.stubs.server.InMemoryNamingContextFactory;

/**
 * The 003_server library doing a caller's part, against the identity provider, naming, Azure AD
 * and key vault stand-ins.
 */
public class ServerExample {

    /**
     * Shared by main, which stores and rotates keys in it, and by the cache in VaultProducer, so
     * both work on the same keys.
     */
    static final InMemoryKeyVault VAULT = new InMemoryKeyVault();

    /** Hands the application's KeyVault to the consumer: a cache over the vault. */
    public static class VaultProducer {
        /**
         * A single cache for the whole run, so every injection of KeyVault shares its entries.
         */
        private static final CachedKeyVault CACHED = new CachedKeyVault(VAULT);

        @Produces
        KeyVault keyVault() {
            return CACHED;
        }
    }

    @ApplicationScoped
    public static class KeyRotationConsumer extends BaseServiceBusConsumer {
        @Override
        public void handleKeyRotation(KeyNames keyName) {
            invalidateCacheIfEnabled(keyName);
        }
    }

    public static void main(String[] args) throws Exception {
        try (IdentityProviderStub idp = new IdentityProviderStub(0)) {
            // The validator requires audience approve and a url claim. The claims builder is
            // reused, so the second token differs from the first only in its issuer.
            TokenValidator validator = TokenValidator.newValidator(idp.host()).withAudience("approve").withClaim("url").build();
            Instant now = Instant.now();
            JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(idp.issuer()).subject("alice").audience("approve")
                    .issueTime(Date.from(now)).expirationTime(Date.from(now.plusSeconds(300))).claim("url", "http://127.0.0.1:8280");
            System.out.println("validated token claims: " + validator.validate("Bearer " + idp.sign(claims.build())).toJSONObject());
            try {
                validator.validate(idp.sign(claims.issuer("http://127.0.0.1:1/auth/realms/other").build()));
            } catch (Exception ex) {
                System.out.println("token with a wrong issuer refused: " + ex.getMessage());
            }
        }

        // With devMode bound, BaseServiceBusConsumer creates no Service Bus client when
        // initialize() runs.
        InMemoryNamingContextFactory.bind("devMode", "true");
        String keyName = KeyNames.IDP_SYMMETRIC_SIGN_KEY.keyName();
        VAULT.storeKey(SymmetricKey.create(), keyName, true);
        try (WeldContainer container = new Weld().disableDiscovery()
                .addBeanClasses(VaultProducer.class, KeyRotationConsumer.class).initialize()) {
            KeyVault keyVault = container.select(KeyVault.class).get();
            System.out.println("key from the cache: " + fingerprint(keyVault.getSymmetricKey(keyName)));
            // The vault's newest version is now a different key, while the next read goes through
            // the cache.
            VAULT.storeKey(SymmetricKey.create(), keyName, true);
            System.out.println("after the vault rotated it, still from the cache: " + fingerprint(keyVault.getSymmetricKey(keyName)));
            // Called directly rather than from a bus message; invalidateCacheIfEnabled drops the
            // key from the cache, so the next read reaches the vault.
            container.select(KeyRotationConsumer.class).get().handleKeyRotation(KeyNames.IDP_SYMMETRIC_SIGN_KEY);
            System.out.println("after the rotation event, fetched again: " + fingerprint(keyVault.getSymmetricKey(keyName)));
        }


        // The provider's constructor reads these settings; the client ID and secret must match
        // those the AzureAdStub is started with.
        InMemoryNamingContextFactory.bind("azure/mail/tenantID", "example-tenant");
        InMemoryNamingContextFactory.bind("azure/mail/clientID", "mail-client");
        InMemoryNamingContextFactory.bind("azure/mail/clientSecret", "mail-secret");
        try (AzureAdStub ad = new AzureAdStub(443, "mail-client", "mail-secret", 3600)) {
            AzureSmtpAccessTokenProvider mailTokens = new AzureSmtpAccessTokenProvider();
            System.out.println("mail access token: " + mailTokens.getAccessToken());
            // With a 3600 s lifetime the second call is served from the cache, so the issued count
            // printed is 1.
            System.out.println("mail access token again (from the cache): " + mailTokens.getAccessToken()
                    + "; tokens issued by the sign-in service: " + ad.tokensIssued());
        }
    }

    private static String fingerprint(SymmetricKey key) {
        // The first 12 Base64 characters cover the key's first 9 bytes, enough to tell one key
        // from another in the output.
        return Base64.getEncoder().encodeToString(key.getEncoded()).substring(0, 12);
    }
}
