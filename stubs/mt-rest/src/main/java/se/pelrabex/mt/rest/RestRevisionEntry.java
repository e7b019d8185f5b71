/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Date;

public class RestRevisionEntry {
    private final JsonNode json;
    private final RestUser user;

    RestRevisionEntry(JsonNode json, RestUser user) {
        this.json = json;
        this.user = user;
    }

    /** Such as "newVersion", "workflowStateChanged" or "approvedVersion". */
    public String getType() {
        return json.path("type").asText();
    }

    public Date getTime() {
        return Date.from(Instant.parse(json.path("time").asText()));
    }

    public RestUser getUser() {
        return user;
    }

    public String getMessage() {
        return json.path("message").textValue();
    }

    /** The model as SVG in the given language when this entry was made, or null. */
    public String getModelSvg(RestLocale locale) {
        return json.path("svg").path(locale.getCombinedISOCode()).textValue();
    }
}
