/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RestVertex {
    private final JsonNode json;
    private final RestObject object;
    private final RestLayer layer;
    final List<RestEdge> inputs = new ArrayList<>();
    final List<RestEdge> outputs = new ArrayList<>();

    RestVertex(JsonNode json, RestObject object, RestLayer layer) {
        this.json = json;
        this.object = object;
        this.layer = layer;
    }

    public long getId() {
        return json.path("id").asLong();
    }

    public RestObject getObject() {
        return object;
    }

    public Rectangle2D getBounds() {
        JsonNode b = json.path("bounds");
        return new Rectangle2D.Double(b.path("x").asDouble(), b.path("y").asDouble(), b.path("width").asDouble(), b.path("height").asDouble());
    }

    public RestLayer getLayer() {
        return layer;
    }

    public int getZOrder() {
        return json.path("zOrder").asInt();
    }

    public Collection<RestEdge> getInputs() {
        return inputs;
    }

    public Collection<RestEdge> getOutputs() {
        return outputs;
    }
}
