/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest.impl.endpoint;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import se.pelrabex.mt.rest.HttpRestService;

public class ImageEndpoint {
    private final HttpRestService service;

    public ImageEndpoint(HttpRestService service) {
        this.service = service;
    }

    /** An image by its reference; its "image" field is what an img src becomes. */
    public JsonData getImage(long repositoryId, String imageReference) {
        return service.get("/repositories/" + repositoryId + "/images/" + URLEncoder.encode(imageReference, StandardCharsets.UTF_8));
    }
}
