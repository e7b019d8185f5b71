/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

/** An attribute type; equal to another of the same uuid, whichever model or object it came from. */
public class RestAttribute {
    private final JsonNode json;

    RestAttribute(JsonNode json) {
        this.json = json;
    }

    /** Such as "se.pelrabex.rich.text" or "se.pelrabex.symbol.attribute". */
    public String getDataType() {
        return json.path("dataType").asText();
    }

    public String getUUID() {
        return json.path("uuid").asText();
    }

    public String getTitle(RestLocale locale) {
        return json.path("titles").path(locale.getCombinedISOCode()).textValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestAttribute && getUUID().equals(((RestAttribute) o).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }
}
