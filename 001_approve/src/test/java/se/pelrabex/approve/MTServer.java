package se.pelrabex.approve;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.container.ContainerRequestContext;

import se.pelrabex.stubs.mt.MTServerStub;

/** Test helpers: the MT Server stand-in with its bundled data, and requests and tokens for it. */
public final class MTServer {
    public static final String BO = "6a1f3c2e-2222-4a5b-9c0d-0000000000b2";
    public static final String CECILIA = "6a1f3c2e-3333-4a5b-9c0d-0000000000c3";

    private MTServer() {
    }

    public static MTServerStub start(String version) throws IOException {
        return new MTServerStub(0, data(), version);
    }

    /** The stand-in's bundled data. */
    public static JsonNode data() throws IOException {
        try (InputStream in = MTServerStub.class.getResourceAsStream("/mt-data.json")) {
            return new ObjectMapper().readTree(in);
        }
    }

    public static String url(MTServerStub server) {
        return "http://127.0.0.1:" + server.port();
    }

    /** A token as the identity provider issues it, with an RS256 header and a signature that is not checked here. */
    public static String token(String sub, String url) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + sub + "\"," + (url == null ? "" : "\"url\":\"" + url + "\",") + "\"exp\":4102444800}";
        return b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /** A request context holding what AuthorizationTokenCheckFilter sets for the token. */
    public static ContainerRequestContext request(MTServerStub server, String user) {
        String token = token(user, url(server));
        ContainerRequestContext request = mock(ContainerRequestContext.class);
        when(request.getProperty("authHeader")).thenReturn("Bearer " + token);
        when(request.getProperty("authToken")).thenReturn(token);
        when(request.getProperty("serverUrl")).thenReturn(url(server));
        when(request.getProperty("userUUID")).thenReturn(user);
        return request;
    }
}
