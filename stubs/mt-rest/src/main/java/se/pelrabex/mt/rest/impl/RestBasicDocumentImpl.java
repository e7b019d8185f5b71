/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestDocumentID;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

/** A document read from a basic document's JSON; the context it came with may be null. */
public class RestBasicDocumentImpl implements RestBasicDocument {
    private final JsonNode json;

    public RestBasicDocumentImpl(RestContext context, JsonData data) {
        this.json = data.node();
    }

    @Override
    public RestDocumentID getId() {
        return new RestDocumentID(json.path("uuid").asText());
    }

    @Override
    public String getContentType() {
        return json.path("contentType").textValue();
    }

    @Override
    public String getIcon() {
        return json.path("icon").textValue();
    }

    @Override
    public boolean showInPanel() {
        return json.path("showInPanel").asBoolean();
    }

    @Override
    public Map<RestLocale, String> getTitles() {
        Map<RestLocale, String> titles = new HashMap<>();
        json.path("titles").fields().forEachRemaining(e -> titles.put(RestLocale.of(e.getKey()), e.getValue().asText()));
        return titles;
    }

    @Override
    public String getTitle(RestLocale locale) {
        return json.path("titles").path(locale.getCombinedISOCode()).textValue();
    }

    @Override
    public JsonData getContents() {
        return new JsonData(json.path("contents"));
    }

    @Override
    public String getPrefix() {
        return json.path("prefix").textValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestBasicDocument && getId().equals(((RestBasicDocument) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
