/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.impl.RestBasicDocumentImpl;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

/**
 * The models asked for in one repository, with the languages, users, objects, documents and the
 * other models of the repository that they refer to, fetched in one call by load.
 */
public class RestContext {
    public enum DataType {
        MODEL, LANGUAGE, ALL
    }

    private final HttpRestService service;
    private final long repositoryId;
    private final Set<Long> modelIds;
    private boolean loaded;
    private final Set<RestLanguage> languages = new LinkedHashSet<>();
    private final Map<String, RestUser> users = new HashMap<>();
    private final Map<Long, RestModel> models = new HashMap<>();
    private final Map<Long, RestObject> objects = new HashMap<>();
    private final Map<String, RestBasicDocument> documents = new HashMap<>();

    RestContext(HttpRestService service, long repositoryId, Set<Long> modelIds) {
        this.service = service;
        this.repositoryId = repositoryId;
        this.modelIds = modelIds;
    }

    /** Fetches the context; the argument is not used. */
    public void load(Object options) {
        String ids = modelIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        JsonData data = service.get("/repositories/" + repositoryId + "/context?models=" + ids);
        if (data == null) {
            throw new IllegalStateException("Unknown repository " + repositoryId);
        }
        JsonNode json = data.node();
        json.path("languages").forEach(l -> languages.add(new RestLanguage(l)));
        json.path("users").forEach(u -> users.put(u.path("username").asText(), new RestUser(u)));
        json.path("documents").forEach(d -> documents.put(d.path("uuid").asText(), new RestBasicDocumentImpl(this, new JsonData(d))));
        json.path("objects").forEach(o -> objects.put(o.path("id").asLong(), new RestObject(o, this)));
        json.path("models").forEach(m -> models.put(m.path("id").asLong(), new RestModel(m, this)));
        for (RestModel model : models.values()) {
            Map<Long, RestLayer> layers = new HashMap<>();
            model.json.path("layers").forEach(l -> layers.put(l.path("id").asLong(), new RestLayer(l)));
            Map<Long, RestVertex> vertices = new HashMap<>();
            for (JsonNode v : model.json.path("vertices")) {
                RestVertex vertex = new RestVertex(v, objects.get(v.path("object").asLong()), layers.get(v.path("layer").asLong()));
                vertices.put(vertex.getId(), vertex);
                model.vertices.add(vertex);
            }
            for (JsonNode e : model.json.path("edges")) {
                RestEdge edge = new RestEdge(e, vertices.get(e.path("from").asLong()), vertices.get(e.path("to").asLong()), models(e.path("breakdowns")));
                edge.getFrom().outputs.add(edge);
                edge.getTo().inputs.add(edge);
                model.edges.add(edge);
            }
        }
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Ends the load; what was fetched stays readable. */
    public void dispose() {
        loaded = false;
    }

    /** A model that was asked for, or null. */
    public RestModel model(long id) {
        return modelIds.contains(id) ? models.get(id) : null;
    }

    public Set<RestLanguage> languages() {
        return languages;
    }

    /** An object by uuid, as a symbol attribute's value names it, or null. */
    public RestObject object(String uuid) {
        return objects.values().stream().filter(o -> uuid.equals(o.getUUID())).findFirst().orElse(null);
    }

    public RestBasicDocument document(String uuid) {
        return documents.get(uuid);
    }

    RestUser user(String username) {
        return users.get(username);
    }

    List<RestModel> models(JsonNode ids) {
        List<RestModel> result = new ArrayList<>();
        ids.forEach(id -> result.add(models.get(id.asLong())));
        return result.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    List<RestModel> modelsContaining(RestObject object) {
        return models.values().stream().filter(m -> m.vertices.stream().anyMatch(v -> v.getObject() == object)).collect(Collectors.toList());
    }
}
