/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

public class RestLanguage {
    private final JsonNode json;

    RestLanguage(JsonNode json) {
        this.json = json;
    }

    public RestLocale getLocale() {
        return RestLocale.of(json.path("locale").asText());
    }

    public String getName() {
        return json.path("name").asText();
    }

    public String getUUID() {
        return json.path("uuid").asText();
    }

    public boolean isDefault() {
        return json.path("default").asBoolean();
    }
}
