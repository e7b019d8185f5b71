/*
 * Starts two MTServerStub servers, one reporting version 8.4.1 and one reporting 7.9.0, then runs
 * Payara Micro as its own Java process with the WAR deployed, and polls the version endpoint until
 * it answers. Each test calls the REST API over real HTTP with bearer tokens from MTServer.token,
 * whose url claim picks which stub the application talks to. The process and both stubs live for
 * the whole class and nothing resets them between tests, so a change such as the approval of model
 * 11 stays visible to every test that runs after it.
 */
package se.pelrabex.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.stubs.mt.MTServerStub;

/**
 * The application as the server joins it: the WAR deployed in Payara Micro, started once for these
 * tests, against the MT Server stand-in (and one with a version outside the compatible range).
 */
class ApproveApplicationIT {

    /**
     * One HttpClient and one ObjectMapper serve all requests; api holds the base URL and is only
     * set once the port is known.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static MTServerStub mt;
    private static MTServerStub oldMt;
    private static Process payara;
    private static String api;

    @BeforeAll
    static void start() throws Exception {
        mt = MTServer.start("8.4.1");
        oldMt = MTServer.start("7.9.0");
        int port;
        // Binding port 0 makes the operating system choose a free port; the socket is closed at
        // once so that Payara Micro can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The paths to the Payara Micro jar, the WAR and the log file come from system properties.
        // Standard error is merged into the log file so that a failed start can be read there.
        payara = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", System.getProperty("payara.jar"),
                "--deploy", System.getProperty("approve.war"), "--contextroot", "approve", "--port", String.valueOf(port), "--nocluster")
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("payara.log"))).start();
        api = "http://127.0.0.1:" + port + "/approve/api/";
        // Allows up to 240 seconds for the deployment to come up.
        long deadline = System.currentTimeMillis() + 240_000;
        while (true) {
            try {
                // The version endpoint needs no token, so a 200 from it means the application is
                // deployed; a refused connection only means the port is not open yet.
                if (get("version", null).statusCode() == 200) {
                    break;
                }
            } catch (java.io.IOException notYet) {
                // not listening yet
            }
            // Gives up early if the process has already exited, instead of waiting out the whole
            // deadline.
            if (System.currentTimeMillis() > deadline || !payara.isAlive()) {
                throw new IllegalStateException("Payara Micro did not start; see " + System.getProperty("payara.log"));
            }
            Thread.sleep(1000);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Waits for the process to end before the stubs close, so the application is gone before
        // its backend is.
        payara.destroy();
        payara.waitFor();
        mt.close();
        oldMt.close();
    }

    /**
     * With a null server the token has no url claim, because MTServer.token leaves that claim out
     * when the url is null.
     */
    private static String bearer(String user, MTServerStub server) {
        return "Bearer " + MTServer.token(user, server == null ? null : MTServer.url(server));
    }

    /**
     * Each request times out after 60 seconds. The Authorization header is added only when one is
     * given, so callers can send a request with no token.
     */
    private static HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path)).timeout(Duration.ofSeconds(60));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Unlike get, put always sets the Authorization header and sends the body as JSON.
     */
    private static HttpResponse<String> put(String path, String authorization, String body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(api + path)).header("Authorization", authorization)
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void versionAndTestEndpointsNeedNoToken() throws Exception {
        HttpResponse<String> version = get("version", null);
        JsonNode json = MAPPER.readTree(version.body());
        assertEquals("1.0.0-SNAPSHOT", json.path("version").asText());
        assertEquals(1, json.at("/semver/major").asInt());
        assertEquals("https://app.example", version.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        // Neither test endpoint needs a token. A 500 returns only a generic message, and test/400
        // answers 404.
        HttpResponse<String> error = get("test/500", null);
        assertEquals(500, error.statusCode());
        assertEquals("An internal server error occurred", error.body());
        assertEquals(404, get("test/400", null).statusCode());
        HttpResponse<String> openApi = get("openapi.json", null);
        assertEquals(200, openApi.statusCode());
        JsonNode paths = MAPPER.readTree(openApi.body()).path("paths");
        assertTrue(paths.has("/api/srv/{serverId}/models"));
        // Every documented path must lie under /api/srv/, /api/test/ or /api/version; any other
        // path ends up in foreign and fails the comparison with the empty list.
        List<String> foreign = iterable(paths).stream().filter(p -> !p.matches("/api/(srv/|test/|version).*")).toList();
        assertEquals(List.of(), foreign);
    }

    @Test
    void requestsWithoutAValidBearerTokenAreRefused() throws Exception {
        HttpResponse<String> none = get("srv/s1/models", null);
        assertEquals(401, none.statusCode());
        // Even a refused request carries the Access-Control-Allow-Methods header.
        assertTrue(none.headers().firstValue("Access-Control-Allow-Methods").isPresent());
        assertEquals(401, get("srv/s1/models", "Basic abc").statusCode());
        assertEquals(401, get("srv/s1/models", "Bearer not.a-token.").statusCode());
        // The token here is well formed, but its url claim names a different host from the
        // loopback address the stub listens on, and it is refused with 401 as well.
        assertEquals(401, get("srv/s1/models", "Bearer " + MTServer.token(MTServer.BO, "http://mt.example:" + mt.port())).statusCode());
    }

    @Test
    void incompatibleMtServersAreRefused() throws Exception {
        // The 7.9.0 stub lies outside the compatible range, so the request fails with 502 and a
        // body that names the range.
        HttpResponse<String> old = get("srv/s1/models", bearer(MTServer.BO, oldMt));
        assertEquals(502, old.statusCode());
        assertTrue(old.body().contains("[8.4-9]"));
        // A token without a url claim must not get the 502 version refusal; only that status is
        // ruled out.
        assertNotEquals(502, get("srv/s1/models", bearer(MTServer.BO, null)).statusCode());
    }

    @Test
    void modelListShowsWhatTheUserMustReviewOrApprove() throws Exception {
        JsonNode list = MAPPER.readTree(get("srv/s1/models", bearer(MTServer.BO, mt)).body());
        assertEquals(2, list.size());
        for (JsonNode item : list) {
            assertEquals("Harbour Logistics", item.path("repository").asText());
            assertEquals(5, item.path("snapshot").asInt());
            assertTrue(item.at("/title/sv_SE").isTextual());
        }
        // The sent names are sorted before they are compared, because the test does not rely on
        // the order of the list.
        assertEquals(List.of("Anna Berg", "Cecilia Holm"), List.of(list.get(0).path("sent").asText(), list.get(1).path("sent").asText()).stream().sorted().toList());
    }

    @Test
    void modelIsReadThenApprovedOrRefused() throws Exception {
        String bo = bearer(MTServer.BO, mt);
        JsonNode model = MAPPER.readTree(get("srv/s1/repo/3/snapshot/5/model/11", bo).body());
        assertEquals("UNDER_APPROVAL", model.path("workflowState").asText());
        assertEquals("Cecilia Holm", model.at("/reviewers/0/fullName").asText());
        // An unknown model id answers 404 on this endpoint.
        assertEquals(404, get("srv/s1/repo/3/snapshot/5/model/99", bo).statusCode());

        // A body without an action is refused. A second action on a model that is already approved
        // is refused too, which also shows the first PUT changed the stored state.
        assertEquals(400, put("srv/s1/repo/3/snapshot/5/model/11", bo, "{\"message\":\"no action\"}").statusCode());
        assertEquals(200, put("srv/s1/repo/3/snapshot/5/model/11", bo, "{\"action\":\"APPROVE\",\"message\":\"Fine.\",\"notify\":true}").statusCode());
        JsonNode approved = MAPPER.readTree(get("srv/s1/repo/3/snapshot/5/model/11", bo).body());
        assertEquals("APPROVED", approved.path("workflowState").asText());
        // The newest revision log entry is the last element, and it carries the message from the
        // PUT.
        JsonNode last = approved.path("revisionLog").get(approved.path("revisionLog").size() - 1);
        assertEquals("Fine.", last.path("message").asText());
        assertEquals(400, put("srv/s1/repo/3/snapshot/5/model/11", bo, "{\"action\":\"REJECT\"}").statusCode());
    }

    @Test
    void pagesFilesAreServed() throws Exception {
        String bo = bearer(MTServer.BO, mt);
        // The pages paths have no snapshot segment, unlike the model endpoints used above.
        String pages = "srv/s1/repo/3/model/10/pages/";
        JsonNode model = MAPPER.readTree(get(pages + "model.js", bo).body());
        assertEquals("model-intake", model.path("uuid").asText());
        assertTrue(model.at("/descriptions/attr-description/contents/en_GB").asText().contains("data-title=\"Safety policy\""));
        assertEquals(3, model.path("objects").size());
        // edgeBreakdowns is keyed by edge id. The expected x for edge 200 is the sum shown, which
        // EdgeBreakdownDto takes as the midpoint of the edge's first segment.
        assertEquals(160 + 70, model.at("/edgeBreakdowns/200/x").asInt());
        assertEquals("model-intake", MAPPER.readTree(get(pages + "layout.js", bo).body()).path("startModel").asText());
        assertEquals("m10", MAPPER.readTree(get(pages + "models-index.js", bo).body()).at("/10/ref").asText());
        assertEquals("Message", MAPPER.readTree(get(pages + "translations.js", bo).body()).at("/message/sv_SE").asText());
        JsonNode documents = MAPPER.readTree(get(pages + "documents.js", bo).body());
        // The document keys are sorted by iterable, so this comparison does not depend on the
        // order of the JSON fields.
        assertEquals(List.of("doc-checklist", "doc-form", "doc-safety"), List.copyOf(iterable(documents)));
        assertEquals("Säkerhetspolicy", documents.at("/doc-safety/titles/sv_SE").asText());
        assertEquals("doc-safety", documents.at("/doc-safety/id").asText());
        // An unknown model on a pages endpoint answers 400, not the 404 of the model endpoint.
        assertEquals(400, get("srv/s1/repo/3/model/99/pages/model.js", bo).statusCode());
        assertEquals(400, get("srv/s1/repo/3/model/99/pages/documents.js", bo).statusCode());
    }

    /**
     * Returns the node's field names sorted in natural order, as a list.
     */
    private static List<String> iterable(JsonNode node) {
        List<String> names = new java.util.ArrayList<>();
        node.fieldNames().forEachRemaining(names::add);
        names.sort(null);
        return names;
    }
}
