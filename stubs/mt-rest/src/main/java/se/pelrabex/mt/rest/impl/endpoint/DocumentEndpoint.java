/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest.impl.endpoint;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import se.pelrabex.mt.rest.HttpRestService;

public class DocumentEndpoint {
    private final HttpRestService service;

    public DocumentEndpoint(HttpRestService service) {
        this.service = service;
    }

    /** A document of the given kind (such as "basicDocuments") by uuid, or null when unknown. */
    public JsonData getDocument(long repositoryId, String uuid, String kind, String expand) {
        String query = expand == null ? "" : "?expand=" + URLEncoder.encode(expand, StandardCharsets.UTF_8);
        return service.get("/repositories/" + repositoryId + "/" + kind + "/" + URLEncoder.encode(uuid, StandardCharsets.UTF_8) + query);
    }
}
