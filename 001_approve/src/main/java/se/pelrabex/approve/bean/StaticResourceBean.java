/*
 * Serves files packaged under /pages on the classpath for request URIs. getResource maps the path
 * segments after the seventh to a resource name, getContent opens it, and
 * getContentWithReplacedPath also rewrites pages-<digits>_<digits> names in the text to pages.
 * getContentType picks a MIME type from the last segment's extension.
 */
package se.pelrabex.approve.bean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.Singleton;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriInfo;

@Singleton
public class StaticResourceBean {

  private static final Logger LOG = Logger.getLogger(StaticResourceBean.class.getName());

  public StaticResourceBean() {
  }

  /**
   * Matches on the lowercased last segment, so APP.JS gives text/javascript. The .json extension
   * also maps to text/javascript, and unknown extensions fall back to application/octet-stream
   * with a warning. At least one path segment is needed.
   */
  public String getContentType(final UriInfo uriInfo) {
    List<PathSegment> segments = uriInfo.getPathSegments();
    PathSegment lastSegment = segments.get(segments.size() - 1);

    var file = lastSegment.getPath().toLowerCase();
    if (file.endsWith(".js") || file.endsWith(".json")) {
      return "text/javascript";
    }
    else if (file.endsWith(".png")) {
      return "image/png";
    }
    else if (file.endsWith(".css")) {
      return "text/css";
    }
    else if (file.endsWith(".html")) {
      return "text/html";
    }
    else if (file.endsWith(".ico")) {
      return "image/x-icon";
    }

    LOG.warning("Unknown mime-type for " + file);
    return "application/octet-stream";
  }

  /**
   * Returns null, after a warning, when no such resource exists, so callers must check for null.
   */
  public InputStream getContent(final UriInfo uriInfo) throws IOException {
    String resource = getResource(uriInfo);
    InputStream input = this.getClass().getResourceAsStream(resource);
    if (input == null) {
      LOG.warning("Requested resource not found: " + resource);
    }
    return input;
  }

  public InputStream getContentWithReplacedPath(final UriInfo uriInfo) throws IOException {
    InputStream input = getContent(uriInfo);
    if (input == null) {
      return null;
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      // Line breaks become \n and a trailing newline is dropped.
      String stringContent = reader.lines().collect(Collectors.joining("\n"));
      // For example, src="pages-12_3/app.js" becomes src="pages/app.js".
      stringContent = stringContent.replaceAll("pages-\\d+_\\d+", "pages");
      return new ByteArrayInputStream(stringContent.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static String getResource(final UriInfo uriInfo) {

    List<PathSegment> segments = uriInfo.getPathSegments();
    // With exactly eight segments, the resource is /pages/ plus the last one: segments a to g
    // followed by app.js give /pages/app.js.
    if (segments.size() < 8) {
      throw new RuntimeException("Invalid path segments, expected >= 8 segments: " + segments);
    }

    String resource = "/pages/" + segments.stream()
      .map(PathSegment::getPath)
      .skip(7)
      .collect(Collectors.joining("/"));
    // The resource must stay inside the pages folder.
    if (List.of(resource.split("/")).contains("..")) {
      throw new RuntimeException("Invalid path segments, parent folder reference: " + segments);
    }
    return resource;
  }
}
