/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import java.util.Set;

import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

public interface RestService {
    RepositoryEndpoint getRepositoryEndpoint();

    DocumentEndpoint getDocumentEndpoint();

    ImageEndpoint getImageEndpoint();

    RestContext createContext(long repositoryId, Set<Long> modelIds, Set<RestContext.DataType> dataTypes,
                              Set<RestModel.ModelExpansions> modelExpansions, Set<RestDocument.DocumentExpansions> documentExpansions,
                              Set<RestObject.ObjectExpansions> objectExpansions);
}
