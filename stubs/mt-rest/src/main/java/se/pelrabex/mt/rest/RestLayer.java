/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

public class RestLayer {
    private final JsonNode json;

    RestLayer(JsonNode json) {
        this.json = json;
    }

    public long getId() {
        return json.path("id").asLong();
    }

    public String getIcon() {
        return json.path("icon").textValue();
    }

    public String getTitle(RestLocale locale) {
        return json.path("titles").path(locale.getCombinedISOCode()).textValue();
    }

    public String getModelType() {
        return json.path("modelType").textValue();
    }
}
