/*
 * Picks the reply by path suffix, takes the first path segment as the tenant and answers 404 to
 * anything else.
 */
package se.pelrabex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the Azure AD sign-in service: an HTTPS server on 127.0.0.1 that answers what
 * MSAL4J asks for a client-credentials token on a tenant authority (instance discovery, the
 * tenant's OpenID configuration and the token endpoint). The token endpoint checks the client id
 * and secret it was given and issues a fresh random access token with the configured expires_in.
 * Its certificate (azure-ad.p12 on the classpath, password "changeit", for
 * CN=login.microsoftonline.com) is reached by settings alone: -Djdk.net.hosts.file mapping
 * login.microsoftonline.com to 127.0.0.1, and the same file as -Djavax.net.ssl.trustStore.
 */
public class AzureAdStub implements AutoCloseable {

    private static final String HOST = "https://login.microsoftonline.com";

    private final HttpsServer server;
    private final String clientId;
    private final String clientSecret;
    private final long expiresInSeconds;
    private final AtomicInteger tokensIssued = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public AzureAdStub(int port, String clientId, String clientSecret, long expiresInSeconds) throws IOException, GeneralSecurityException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.expiresInSeconds = expiresInSeconds;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = AzureAdStub.class.getResourceAsStream("/azure-ad.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** How many access tokens the token endpoint has issued. */
    public int tokensIssued() {
        return tokensIssued.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String tenant = path.split("/").length > 1 ? path.split("/")[1] : "";
        if (path.endsWith("/discovery/instance")) {
            send(exchange, 200, "{\"tenant_discovery_endpoint\":\"" + HOST + "/" + tenant + "/v2.0/.well-known/openid-configuration\","
                    + "\"api-version\":\"1.1\",\"metadata\":[{\"preferred_network\":\"login.microsoftonline.com\","
                    + "\"preferred_cache\":\"login.microsoftonline.com\",\"aliases\":[\"login.microsoftonline.com\"]}]}");
        } else if (path.endsWith("/.well-known/openid-configuration")) {
            String base = HOST + "/" + tenant;
            // This configuration carries only four fields, while the Azure AD document also lists
            // others such as jwks_uri and response_types_supported.
            send(exchange, 200, "{\"issuer\":\"" + base + "/v2.0\",\"token_endpoint\":\"" + base + "/oauth2/v2.0/token\","
                    + "\"authorization_endpoint\":\"" + base + "/oauth2/v2.0/authorize\",\"device_authorization_endpoint\":\""
                    + base + "/oauth2/v2.0/devicecode\"}");
        } else if (path.endsWith("/oauth2/v2.0/token") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only client_credentials is accepted, while Azure AD's token endpoint also serves
            // grants such as authorization_code and refresh_token.
            if (!"client_credentials".equals(form.get("grant_type"))) {
                send(exchange, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Only client_credentials is served.\"}");
            } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                send(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Invalid client secret provided.\"}");
            } else {
                // The token is 32 random bytes, base64url-encoded without padding, so it is an
                // opaque string rather than a signed JWT as Azure AD issues.
                byte[] token = new byte[32];
                random.nextBytes(token);
                tokensIssued.incrementAndGet();
                send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":" + expiresInSeconds + ",\"ext_expires_in\":" + expiresInSeconds
                        + ",\"access_token\":\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(token) + "\"}");
            }
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
