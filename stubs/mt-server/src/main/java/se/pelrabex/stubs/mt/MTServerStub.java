/*
 * Each request under the API prefix reaches handle, which answers /version without a token,
 * identifies the caller from the token's payload segment, and then, holding the lock on the shared
 * data tree, lets route pick an answer: the caller's workflow roles, a repository's id and name,
 * its context, a basic document by uuid, an image by reference, or a workflow-state PUT that
 * rewrites the model node in place and appends a workflowStateChanged entry to its revision log. A
 * null answer becomes 404, and any RuntimeException becomes 400 with its message. Lookups in the
 * data scan arrays in order and compare field text.
 */
package se.pelrabex.stubs.mt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the MT Server: an HTTP server on 127.0.0.1 serving the REST API under
 * /MTServer-WEB/ws/api/v1 from a data file, keeping changes in memory. Settings (system
 * properties): mt.port (8280), mt.data (a data file; the bundled mt-data.json when unset) and
 * mt.version (the version it reports, 8.4.1). Every call but version needs a bearer token; the
 * token's sub claim names the user, and its signature is not checked.
 */
public class MTServerStub implements AutoCloseable {

    private static final String API = "/MTServer-WEB/ws/api/v1";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String[] ROLES = {"approver", "reviewer", "maintainer"};
    private static final Pattern REPOSITORY = Pattern.compile("/repositories/(\\d+)(/.*)?");

    private final HttpServer server;
    private final JsonNode data;
    private final int[] version;

    public MTServerStub(int port, JsonNode data, String version) throws IOException {
        this.data = data;
        this.version = Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String file = System.getProperty("mt.data");
        JsonNode data;
        try (InputStream in = file == null ? MTServerStub.class.getResourceAsStream("/mt-data.json") : Files.newInputStream(Path.of(file))) {
            data = MAPPER.readTree(in);
        }
        MTServerStub stub = new MTServerStub(Integer.getInteger("mt.port", 8280), data, System.getProperty("mt.version", "8.4.1"));
        System.out.println("MT Server stand-in listening on http://127.0.0.1:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        try {
            if (path.equals("/version")) {
                send(exchange, 200, MAPPER.createObjectNode().put("major", version[0]).put("minor", version[1]).put("update", version[2]));
                return;
            }
            String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                send(exchange, 401, MAPPER.createObjectNode().put("error", "A bearer token is required"));
                return;
            }
            synchronized (data) {
                JsonNode answer = route(exchange, path, user);
                if (answer == null) {
                    send(exchange, 404, MAPPER.createObjectNode().put("error", "Not found: " + path));
                } else {
                    send(exchange, 200, answer);
                }
            }
        } catch (RuntimeException ex) {
            send(exchange, 400, MAPPER.createObjectNode().put("error", String.valueOf(ex.getMessage())));
        }
    }

    private JsonNode route(HttpExchange exchange, String path, String user) throws IOException {
        if (path.equals("/users/me/workflow") && "GET".equals(exchange.getRequestMethod())) {
            return workflow(user);
        }
        Matcher m = REPOSITORY.matcher(path);
        if (!m.matches()) {
            return null;
        }
        JsonNode repository = find(data.path("repositories"), "id", m.group(1));
        String rest = m.group(2) == null ? "" : m.group(2);
        String[] parts = rest.split("/");
        if (repository == null) {
            return null;
        } else if (rest.isEmpty()) {
            return MAPPER.createObjectNode().put("id", repository.path("id").asLong()).put("name", repository.path("name").asText());
        } else if (rest.equals("/context")) {
            return context(repository);
        } else if (parts.length == 3 && parts[1].equals("basicDocuments")) {
            return find(repository.path("documents"), "uuid", decode(parts[2]));
        } else if (parts.length == 3 && parts[1].equals("images")) {
            JsonNode image = repository.path("images").get(decode(parts[2]));
            return image == null ? null : MAPPER.createObjectNode().set("image", image);
        } else if (parts.length == 4 && parts[1].equals("models") && parts[3].equals("workflow-state") && "PUT".equals(exchange.getRequestMethod())) {
            ObjectNode model = (ObjectNode) find(repository.path("models"), "id", parts[2]);
            if (model == null) {
                return null;
            }
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            model.put("workflowState", body.path("workflowState").asText());
            model.put("lastModified", Instant.now().toString());
            ((ArrayNode) model.withArray("revisionLog")).addObject().put("type", "workflowStateChanged")
                    .put("time", Instant.now().toString()).put("user", user).put("message", body.path("message").textValue());
            return model;
        }
        return null;
    }

    /** {repositoryId: {snapshotId: {"approver": [...], "reviewer": [...], "maintainer": [...]}}} for the user. */
    private JsonNode workflow(String user) {
        ObjectNode result = MAPPER.createObjectNode();
        for (JsonNode repository : data.path("repositories")) {
            for (JsonNode model : repository.path("models")) {
                for (String role : ROLES) {
                    if (contains(model.path(role + "s"), user)) {
                        ObjectNode snapshot = result.with(repository.path("id").asText()).with(model.path("snapshot").asText());
                        for (String r : ROLES) {
                            snapshot.withArray(r);
                        }
                        snapshot.withArray(role).add(model.path("id").asLong());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The repository's languages, users, models, objects and documents: all that the models asked
     * for may refer to. The client picks the models it asked for.
     */
    private JsonNode context(JsonNode repository) {
        ObjectNode context = MAPPER.createObjectNode();
        context.set("languages", repository.path("languages"));
        context.set("users", data.path("users"));
        for (String part : new String[] {"models", "objects", "documents"}) {
            context.set(part, repository.path(part));
        }
        return context;
    }

    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring("Bearer ".length()).split("\\.");
        try {
            JsonNode claims = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
            return claims.path("sub").textValue();
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode item : array) {
            if (item.path(field).asText().equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode item : array) {
            if (item.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] body = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
