package se.pelrabex.approve.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestData;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestService;
import se.pelrabex.mt.rest.impl.RestBasicDocumentImpl;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

/**
 * Rewrites an HTML description for display. MT image sources are resolved through the image endpoint.
 * Links with a listed scheme stay as they are. EXTERNAL_DOCUMENT links become buttons carrying the
 * document, and every other link becomes a span that keeps its content.
 */
public class LinkResolver {

  private static final Logger LOG = Logger.getLogger(LinkResolver.class.getName());

  private static final List<String> DOC_URL_WHITE_LIST = List.of("http", "https", "file","mailto");

  public static String fixLinks(long repositoryID, String attributeValue, RestService restService, RestLocale languageCode) {
    try {
      Document doc = Jsoup.parse(attributeValue);
      doc.getElementsByTag("img").forEach(img -> {
        String src = img.attr("src");
        String resolved = resolveImageLink(repositoryID, src, restService);
        img.attr("src", resolved);
      });
      List<Element> linksToRemove = new ArrayList<>();
      // addAndGet returns the new value, so starting at -1 gives the first button tabIndex 0, then
      // 1, 2 and so on. AtomicInteger gives the lambda a mutable counter.
      AtomicInteger tabIndexCounter = new AtomicInteger(-1);
      doc.getElementsByTag("a").forEach(a -> {
        String href = a.attr("href");
        // This is a plain prefix test without the colon, so any href beginning with one of these
        // words is kept.
        if (DOC_URL_WHITE_LIST.stream().anyMatch(href::startsWith)) {
          // Ignore these, they should be fine to use in links
          return;
        }
        if (!href.startsWith("EXTERNAL_DOCUMENT")) {
          // Except for allowed documents, all other a links should be removed
          linksToRemove.add(a);
        } else {
          RestBasicDocument document = getDocument(href, restService, repositoryID);
          JsonObject dataObject = createDataObject(document);
          if (dataObject == null) {
            linksToRemove.add(a);
          } else {
            Element button = doc.createElement("button");
            a.childNodesCopy().forEach(button::appendChild);
            button.attr("type", "button");
            button.attr("data-object", dataObject.toString());
            // Objects.toString turns a missing title into the text "null".
            button.attr("data-title", Objects.toString(getTitle(document, languageCode)));
            button.attr("tabIndex", Integer.toString(tabIndexCounter.addAndGet(1)));
            a.replaceWith(button);
          }
        }
      });
      linksToRemove.forEach(LinkResolver::removeLink);
      return doc.outerHtml();
    } catch (Exception e) {
      LOG.log(Level.SEVERE,"Failed to resolve links in description." , e);
      return attributeValue;
    }
  }


  /**
   * Only a src that starts with "mt:image/" is resolved, by the reference after those 9
   * characters; any other src is kept as it is.
   */
  private static String resolveImageLink(long repositoryID, String src, RestService restService) {
    if (!src.startsWith("mt:image/")) {
      return src;
    }
    return restService.getImageEndpoint().getImage(
        repositoryID, src.substring("mt:image/".length()))
        .getString("image");
  }

  /**
   * The uuid is the trimmed text after the first colon, so "EXTERNAL_DOCUMENT: abc" gives "abc".
   * With no colon this returns null, and the link becomes a span.
   */
  private static RestBasicDocument getDocument(String href, RestService restService, long repositoryID) {
    int idx = href.indexOf(":");
    if (idx<0) {
      return null;
    }
    String uuid = href.substring(idx + 1).trim();
    JsonData document = restService.getDocumentEndpoint().getDocument(
        repositoryID, uuid, "basicDocuments", null);
    if (document == null) {
      LOG.log(Level.WARNING, "Document link not found: " + uuid);
      return null;
    }
    // Note ObjectID is not needed for document layout object
    return new RestBasicDocumentImpl(null, document);
  }

  private static JsonObject createDataObject(RestBasicDocument data) {
    if (data == null) {
      return null;
    }
    return Json.createObjectBuilder()
        .add("type", "DOCUMENT")
        .add("documentUuid", data.getId().encode())
        .build();
  }

  private static String getTitle( RestData modelOrObjectOrDocument, RestLocale languageCode) {
    if (modelOrObjectOrDocument instanceof RestBasicDocument) {
      return ((RestBasicDocument)modelOrObjectOrDocument).getTitle(languageCode);
    }
    return null;
  }

  /**
   * The span holds copies of the link's children, so the text stays visible while the link itself
   * goes.
   */
  private static void removeLink(Element element) {
    Element replacement = element.ownerDocument().createElement("span");
    element.childNodesCopy().forEach(replacement::appendChild);
    element.replaceWith(replacement);
  }
}
