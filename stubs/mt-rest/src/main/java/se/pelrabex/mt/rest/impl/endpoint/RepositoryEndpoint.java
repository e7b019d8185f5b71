/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest.impl.endpoint;

import se.pelrabex.mt.rest.HttpRestService;

public class RepositoryEndpoint {
    private final HttpRestService service;

    public RepositoryEndpoint(HttpRestService service) {
        this.service = service;
    }

    public JsonData getRepository(long repositoryId) {
        return service.get("/repositories/" + repositoryId);
    }
}
