/*
 * Supplies OAuth access tokens for mail sending through Entra ID client-credentials. During
 * construction, the field initializer reads tenant, client ID and secret from JNDI and builds the
 * MSAL confidential client; a missing or blank value aborts construction. getAccessToken returns
 * the cached TokenState while more than two minutes of validity remain. Otherwise it refreshes the
 * token under a lock, re-reading the volatile field first, and waits up to ten seconds on MSAL's
 * future. A failure surfaces as an unchecked TokenAcquisitionException and leaves the previous
 * state untouched.
 */
package se.pelrabex.security.server.mail.azure;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.IClientCredential;

import java.net.MalformedURLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A thread-safe {@link OAuthAccessTokenProvider} implementation that
 * uses Azure AD (Entra ID) client credentials (client secret) flow
 * to acquire access tokens.
 *
 * <p>Key features:
 * <ul>
 *   <li>Caches an access token and reuses it until it nears expiration</li>
 *   <li>Refreshes the token automatically if it is expired or about to expire</li>
 *   <li>Runs token acquisition with a timeout (asynchronous under the hood),
 *       enforced synchronously using {@link CompletableFuture#get(long, TimeUnit)}</li>
 *   <li>Is safe to call {@link #getAccessToken()} concurrently from many threads</li>
 * </ul>
 */
public class AzureSmtpAccessTokenProvider implements OAuthAccessTokenProvider {

    private static final Logger log = Logger.getLogger(AzureSmtpAccessTokenProvider.class.getName());

    /**
     * The ".default" scope requests every application permission granted to this client for the
     * Outlook resource.
     */
    private static final Set<String> SCOPES = Collections.singleton("https://outlook.office365.com/.default");

    private final Object tokenStateLock = new Object();
    /**
     * Volatile, so the unlocked fast path sees a fully published record. Keeping token and expiry
     * in one immutable record means they are always read together.
     */
    private volatile TokenState tokenState;

    /**
     * Runs during construction, so any JNDI or authority error is thrown out of the constructor as
     * IllegalStateException.
     */
    private final ConfidentialClientApplication confidentialClient = buildConfidentialClientApplication();

    private ConfidentialClientApplication buildConfidentialClientApplication() {
        String tenantID = lookupResource("azure/mail/tenantID");
        String clientID = lookupResource("azure/mail/clientID");
        String clientSecret = lookupResource("azure/mail/clientSecret");

        // Catches a resource that is bound but null or blank; an unbound name has already failed
        // inside lookupResource.
        if (tenantID == null || tenantID.isBlank()) {
            throw new IllegalStateException("JNDI resource azure/mail/tenantID is blank");
        }
        if (clientID == null || clientID.isBlank()) {
            throw new IllegalStateException("JNDI resource azure/mail/clientID is blank");
        }
        if (clientSecret == null || clientSecret.isBlank()) {
            throw new IllegalStateException("JNDI resource azure/mail/clientSecret is blank");
        }

        IClientCredential credential = ClientCredentialFactory.createFromSecret(clientSecret);

        try {
            return ConfidentialClientApplication.builder(clientID, credential)
                    .authority("https://login.microsoftonline.com/" + tenantID)
                    .build();
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Invalid authority URL", e);
        }
    }

    @Override
    public String getAccessToken() {
        // Reads the field once into a local, so the expiry test and the returned token come from
        // the same state.
        TokenState currentState = tokenState;

        if (currentState != null && !expiresSoon(currentState.expiresAt())) {
            return currentState.token();
        }

        synchronized (tokenStateLock) {
            // Re-reads after taking the lock: another thread may have refreshed the token while
            // this one waited, which avoids a second network call.
            currentState = tokenState;
            if (currentState != null && !expiresSoon(currentState.expiresAt())) {
                return currentState.token();
            }

            TokenState newState = acquireNewTokenState();
            // Assigned only after a successful acquisition; if acquisition throws, the old state
            // stays and the next call tries again.
            tokenState = newState;
            return newState.token();
        }
    }

    /**
     * Example: with expiry at 12:00:00, a call at 11:58:30 tests 12:00:30, which is after expiry,
     * so it refreshes; a call at 11:57:59 tests 11:59:59 and reuses the cached token.
     */
    private boolean expiresSoon(Instant expiresAt) {
        return Instant.now()
                .plus(Duration.ofMinutes(2))
                .isAfter(expiresAt);
    }

    private TokenState acquireNewTokenState() {
        ClientCredentialParameters params = ClientCredentialParameters.builder(SCOPES).build();

        CompletableFuture<IAuthenticationResult> tokenFuture = confidentialClient.acquireToken(params);

        try {
            // Bounds the caller's blocking time to ten seconds regardless of how long MSAL takes.
            IAuthenticationResult result = tokenFuture.get(10, TimeUnit.SECONDS);

            if (result == null || result.accessToken() == null || result.expiresOnDate() == null) {
                throw new TokenAcquisitionException("Token acquisition returned an incomplete authentication result.");
            }

            return new TokenState(result.accessToken(), result.expiresOnDate().toInstant());
        } catch (InterruptedException e) {
            // Cancels the abandoned future and restores the thread's interrupt flag, so code
            // higher up can still see the interruption.
            tokenFuture.cancel(true);
            Thread.currentThread().interrupt();
            throw new TokenAcquisitionException("Token acquisition was interrupted.", e);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException, so the attached cause is MSAL's own error.
            throw new TokenAcquisitionException("Token acquisition failed.", e.getCause());
        } catch (TimeoutException e) {
            tokenFuture.cancel(true);
            throw new TokenAcquisitionException("Token acquisition timed out.", e);
        }
    }

    private String lookupResource(String jndiName) {
        try {
            // Opens a fresh context for each lookup and closes it in finally, even when the cast
            // or lookup fails.
            InitialContext ctx = new InitialContext();
            try {
                return (String) ctx.lookup(jndiName);
            } finally {
                ctx.close();
            }
        } catch (ClassCastException e) {
            // Thrown when the bound object is of some other type than String.
            throw new IllegalStateException("JNDI resource is not a String: " + jndiName, e);
        } catch (NamingException e) {
            throw new IllegalStateException("Failed to lookup JNDI resource: " + jndiName, e);
        }
    }


    private record TokenState(String token, Instant expiresAt) {
    }

    private static class TokenAcquisitionException extends RuntimeException {
        public TokenAcquisitionException(String s, Throwable cause) {
            super(s, cause);
        }

        public TokenAcquisitionException(String s) {
            super(s);
        }
    }
}
