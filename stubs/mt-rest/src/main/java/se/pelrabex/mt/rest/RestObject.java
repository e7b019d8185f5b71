/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestObject extends RestItem {
    public enum ObjectExpansions {
        ATTRIBUTES, DOCUMENTS, PROPERTIES, MODELS
    }

    RestObject(JsonNode json, RestContext context) {
        super(json, context);
    }

    public String getObjectType() {
        return json.path("objectType").textValue();
    }

    public String getVariant() {
        return json.path("variant").textValue();
    }

    /** The models this object breaks down to. */
    public List<RestModel> getBreakdowns() {
        return context.models(json.path("breakdowns"));
    }

    /** The models that hold this object on a vertex. */
    public List<RestModel> getModels() {
        return context.modelsContaining(this);
    }

    public Map<String, String> getProperties(String providerUuid) {
        Map<String, String> properties = new HashMap<>();
        json.path("properties").path(providerUuid).fields().forEachRemaining(e -> properties.put(e.getKey(), e.getValue().asText()));
        return properties;
    }

    public String getOwningModelRef() {
        return json.path("owningModelRef").textValue();
    }
}
