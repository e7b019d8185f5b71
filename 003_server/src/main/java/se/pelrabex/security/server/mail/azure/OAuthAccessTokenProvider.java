package se.pelrabex.security.server.mail.azure;

/**
 * Supplies OAuth access tokens; implementations may cache them between calls.
 */
public interface OAuthAccessTokenProvider {

    /**
     * Returns a valid access token. May return a cached token until it is near expiration.
     *
     * @return access token string
     */
    String getAccessToken();

}
