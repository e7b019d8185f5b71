/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Set;
import java.util.function.Supplier;

import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

/**
 * Fetches from the MT Server's REST API at serverUrl (scheme://host[:port]) with the bearer token
 * that the supplier gives. A 404 reads as null; any other failure throws IllegalStateException.
 */
public class HttpRestService implements RestService {

    private static final String API = "/MTServer-WEB/ws/api/v1";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String serverUrl;
    private final Supplier<String> bearerToken;

    public HttpRestService(String serverUrl, Supplier<String> bearerToken) {
        this.serverUrl = serverUrl;
        this.bearerToken = bearerToken;
    }

    /** GETs a path under the API, such as /repositories/3. */
    public JsonData get(String path) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl + API + path))
                .header("Authorization", "Bearer " + bearerToken.get()).header("Accept", "application/json").build();
        try {
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 404) {
                return null;
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("MT Server answered " + response.statusCode() + " for " + path);
            }
            return new JsonData(MAPPER.readTree(response.body()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public RepositoryEndpoint getRepositoryEndpoint() {
        return new RepositoryEndpoint(this);
    }

    @Override
    public DocumentEndpoint getDocumentEndpoint() {
        return new DocumentEndpoint(this);
    }

    @Override
    public ImageEndpoint getImageEndpoint() {
        return new ImageEndpoint(this);
    }

    @Override
    public RestContext createContext(long repositoryId, Set<Long> modelIds, Set<RestContext.DataType> dataTypes,
                                     Set<RestModel.ModelExpansions> modelExpansions, Set<RestDocument.DocumentExpansions> documentExpansions,
                                     Set<RestObject.ObjectExpansions> objectExpansions) {
        return new RestContext(this, repositoryId, modelIds);
    }
}
