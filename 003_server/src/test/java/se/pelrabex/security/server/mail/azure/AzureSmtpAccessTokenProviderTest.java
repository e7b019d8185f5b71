/*
 * Tests AzureSmtpAccessTokenProvider against an AzureAdStub started with a client ID, a client
 * secret and a token lifetime in seconds, which counts the tokens it issues. Before each test the
 * tenant, client ID and client secret are bound under azure/mail in the in-memory naming context,
 * and the provider's constructor reads them there. A test that changes a binding does so before
 * constructing the provider. The cases cover caching, refetching a short-lived token, a refused
 * secret and invalid settings.
 */
package se.pelrabex.security.server.mail.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.microsoft.aad.msal4j.MsalServiceException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.stubs.server.AzureAdStub;
import se.pelrabex.stubs.server.InMemoryNamingContextFactory;

/**
 * Runs with the Azure AD stand-in on 127.0.0.1:443, reached through the hosts file and trust store
 * set in the surefire configuration.
 */
class AzureSmtpAccessTokenProviderTest {

    /**
     * Runs before every test, so a binding that one test overwrites or removes is restored for the
     * next; the values match the credentials each AzureAdStub is started with.
     */
    @BeforeEach
    void bind() {
        InMemoryNamingContextFactory.bind("azure/mail/tenantID", "tenant-1");
        InMemoryNamingContextFactory.bind("azure/mail/clientID", "mail-client");
        InMemoryNamingContextFactory.bind("azure/mail/clientSecret", "mail-secret");
    }

    @Test
    void tokenIsFetchedOnceAndThenServedFromTheCache() throws Exception {
        // A 3600 s lifetime is far beyond two minutes, so the second call must return the first
        // token and the stub must count a single issue.
        try (AzureAdStub ad = new AzureAdStub(443, "mail-client", "mail-secret", 3600)) {
            AzureSmtpAccessTokenProvider provider = new AzureSmtpAccessTokenProvider();
            String token = provider.getAccessToken();
            assertEquals(token, provider.getAccessToken());
            assertEquals(1, ad.tokensIssued());
        }
    }

    @Test
    void tokenExpiringWithinTwoMinutesIsFetchedAnew() throws Exception {
        // With a 100 s lifetime the token already falls within the two-minute window when issued,
        // so both calls fetch: the tokens differ and the stub counts two.
        try (AzureAdStub ad = new AzureAdStub(443, "mail-client", "mail-secret", 100)) {
            AzureSmtpAccessTokenProvider provider = new AzureSmtpAccessTokenProvider();
            assertNotEquals(provider.getAccessToken(), provider.getAccessToken());
            assertEquals(2, ad.tokensIssued());
        }
    }

    @Test
    void refusedSecretEndsInTheProvidersException() throws Exception {
        // Replaces the secret bound in bind(), so the stub, which expects mail-secret, refuses the
        // request.
        InMemoryNamingContextFactory.bind("azure/mail/clientSecret", "wrong-secret");
        try (AzureAdStub ad = new AzureAdStub(443, "mail-client", "mail-secret", 3600)) {
            AzureSmtpAccessTokenProvider provider = new AzureSmtpAccessTokenProvider();
            RuntimeException ex = assertThrows(RuntimeException.class, provider::getAccessToken);
            // The type is matched by simple name; the MSAL service exception from the refusal must
            // be kept as its cause.
            assertEquals("TokenAcquisitionException", ex.getClass().getSimpleName());
            assertInstanceOf(MsalServiceException.class, ex.getCause());
        }
    }

    @Test
    void blankOrMissingSettingsRefuseConstruction() {
        // A blank tenant is treated like a missing one, and construction fails with
        // IllegalStateException.
        InMemoryNamingContextFactory.bind("azure/mail/tenantID", " ");
        assertThrows(IllegalStateException.class, AzureSmtpAccessTokenProvider::new);
        // The tenant is restored so that only the missing secret can cause the next failure.
        InMemoryNamingContextFactory.bind("azure/mail/tenantID", "tenant-1");
        InMemoryNamingContextFactory.unbind("azure/mail/clientSecret");
        assertThrows(IllegalStateException.class, AzureSmtpAccessTokenProvider::new);
        // A bound value that is not a String (an Integer here) is refused as well.
        InMemoryNamingContextFactory.bind("azure/mail/clientSecret", 42);
        assertThrows(IllegalStateException.class, AzureSmtpAccessTokenProvider::new);
    }
}
