/*
 * Builds a RestService for the current request from two ContainerRequestContext properties: the
 * bearer token from "authHeader" and the scheme, host and port of "serverUrl". Missing or badly
 * formed auth yields 401, and a missing or unparsable server URL yields 500.
 */
package se.pelrabex.approve.helper;

import java.io.IOException;
import java.net.URL;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

import se.pelrabex.mt.rest.HttpRestService;
import se.pelrabex.mt.rest.RestService;

public class RestServiceHelper {
  public static RestService createRest(ContainerRequestContext ctx) {
    String authHeader = (String) ctx.getProperty("authHeader");
    if (authHeader == null) {
      throw new WebApplicationException("No authHeader found", Response.Status.UNAUTHORIZED);
    }
    // The header must start exactly with "Bearer "; an index of -1 or any later index both fail.
    int idx = authHeader.indexOf("Bearer ");
    if (idx != 0) {
      throw new WebApplicationException("Invalid format in authHeader", Response.Status.UNAUTHORIZED);
    }
    // 7 is the length of "Bearer ", so "Bearer abc" gives the token "abc".
    String bearerToken = authHeader.substring(7);
    String serverUrl = (String) ctx.getProperty("serverUrl");
    if (serverUrl == null) {
      throw new WebApplicationException("No serverUrl property found in ContainerRequestContext", Response.Status.INTERNAL_SERVER_ERROR);
    }

    URL url;
    try {
      url = new URL(serverUrl);
    } catch (IOException ex) {
      throw new WebApplicationException("Failed to parse serverUrl property", Response.Status.INTERNAL_SERVER_ERROR);
    }
    int port = url.getPort();
    String mtServerUrl = port == -1 ? String.format("%s://%s", url.getProtocol(), url.getHost()) : String.format("%s://%s:%s", url.getProtocol(), url.getHost(), port);
    return new HttpRestService(mtServerUrl, () -> bearerToken);
  }
}
