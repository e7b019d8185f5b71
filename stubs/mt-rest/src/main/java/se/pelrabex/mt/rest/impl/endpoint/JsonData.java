/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest.impl.endpoint;

import com.fasterxml.jackson.databind.JsonNode;

/** A JSON object as the MT Server sent it. */
public class JsonData {
    private final JsonNode node;

    public JsonData(JsonNode node) {
        this.node = node;
    }

    /** The text of a field, or null when it is absent or null. */
    public String getString(String name) {
        JsonNode value = node.get(name);
        return value == null || value.isNull() ? null : value.asText();
    }

    public JsonNode node() {
        return node;
    }
}
