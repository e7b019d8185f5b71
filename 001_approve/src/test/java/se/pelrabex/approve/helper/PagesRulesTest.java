/*
 * Loads one RestContext for repository 3, holding model 10 with all data types, from a stub
 * started once for the class, and shares the service and the context across the tests. Link
 * rewriting is checked by parsing the output of LinkResolver.fixLinks with Jsoup.
 * Layout.loadLayout and Translations.getTranslationsJSON are checked through their JSON. None of
 * the tests change the stub's data, so the order they run in does not matter.
 */
package se.pelrabex.approve.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.approve.MTServer;
import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.layout.Layout;
import se.pelrabex.approve.translations.Translations;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestService;
import se.pelrabex.stubs.mt.MTServerStub;

/** LinkResolver's rewriting, Layout's template filling and Translations' fill-in, on the stand-in's data. */
class PagesRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static MTServerStub server;
    private static RestService service;
    private static RestContext context;

    @BeforeAll
    static void load() throws Exception {
        server = MTServer.start("8.4.1");
        service = RestServiceHelper.createRest(MTServer.request(server, MTServer.BO));
        // The arguments are repository 3, model id 10 and all data types, with the remaining
        // filters empty; load(null) fetches the data before any test runs.
        context = service.createContext(3, Set.of(10L), Set.of(RestContext.DataType.ALL), Set.of(), Set.of(), Set.of());
        context.load(null);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void linksAreRewritten() {
        // The input mixes an mt:image source, two document links that exist, one that does not, a
        // mailto link and an mt:model link.
        String html = "<p><img src=\"mt:image/img-crane\"><a href=\"EXTERNAL_DOCUMENT: doc-safety\">one</a>"
                + "<a href=\"EXTERNAL_DOCUMENT: doc-form\">two</a><a href=\"EXTERNAL_DOCUMENT: missing\">gone</a>"
                + "<a href=\"mailto:a@example.org\">mail</a><a href=\"mt:model/12\">model</a></p>";
        Document doc = Jsoup.parse(LinkResolver.fixLinks(3, html, service, RestLocale.of("sv_SE")));
        // The image becomes an inline PNG data URI. Each known document link becomes a button with
        // its own tabindex, a title in the given locale and a data-object JSON. The missing
        // document and the model link become spans that keep their text, and only the mailto link
        // stays an anchor.
        assertTrue(doc.selectFirst("img").attr("src").startsWith("data:image/png;base64,"));
        assertEquals(List.of("0", "1"), doc.select("button").eachAttr("tabindex"));
        assertEquals("Säkerhetspolicy", doc.selectFirst("button").attr("data-title"));
        assertEquals("{\"type\":\"DOCUMENT\",\"documentUuid\":\"doc-form\"}", doc.select("button").get(1).attr("data-object"));
        assertEquals(List.of("gone", "model"), doc.select("span").eachText());
        assertEquals(List.of("mailto:a@example.org"), doc.select("a").eachAttr("href"));

        // An external image URL and an empty src are left as they are; only the document link is
        // turned into a button.
        String external = "<img src=\"https://example.org/crane.png\"><img src=\"\"><a href=\"EXTERNAL_DOCUMENT: doc-form\">form</a>";
        Document rewritten = Jsoup.parse(LinkResolver.fixLinks(3, external, service, RestLocale.en_GB));
        assertEquals(List.of("https://example.org/crane.png", ""), rewritten.select("img").eachAttr("src"));
        assertEquals(1, rewritten.select("button").size());
    }

    @Test
    void layoutFillsTheTemplate() throws Exception {
        RestModel model = context.model(10);
        // The layout is serialised to JSON and parsed again, so the checks read the same JSON a
        // client would.
        JsonNode layout = MAPPER.readTree(Layout.loadLayout(model, context.languages(), new SpriteIconsBean()).toJson());
        assertEquals(2, layout.at("/includedLanguages").size());
        assertEquals("en_GB", layout.at("/defaultLocale").asText());
        assertEquals("model-intake", layout.at("/startModel").asText());
        JsonNode modelFields = layout.at("/panels/left/model/0/tabs/0/fields");
        assertEquals(3, modelFields.size());
        assertEquals("attr-description", modelFields.at("/0/settings/descriptionUUID").asText());
        assertEquals("Beskrivning", modelFields.at("/0/headings/sv_SE").asText());
        assertEquals(3, layout.at("/panels/left/object/0/tabs/0/fields").size());
        // Layers are keyed by their ids as strings. Layer 2's icon class maps to sprite index 6 in
        // the theme, taken from the SpriteIconsBean passed in.
        assertEquals(List.of("1", "2"), List.copyOf(iterable(layout.at("/layers").fieldNames())));
        assertEquals("icon-layer-roles", layout.at("/layers/2/icon").asText());
        assertEquals(6, layout.at("/theme/sprite/icon-layer-roles").asInt());
    }

    @Test
    void translationsAreFilledFromEnglish() throws Exception {
        // A key with no Swedish text gets the English "Message" for sv_SE, while "approve" keeps
        // its own Swedish text. With an empty language set, no sv_SE entry is added at all.
        JsonNode translations = MAPPER.readTree(Translations.getTranslationsJSON(context.languages()));
        assertEquals("Message", translations.at("/message/sv_SE").asText());
        assertEquals("Godkänn", translations.at("/approve/sv_SE").asText());
        assertFalse(MAPPER.readTree(Translations.getTranslationsJSON(Set.of())).at("/message").has("sv_SE"));
    }

    /**
     * Drains the iterator into a list sorted in natural order, so each element must be Comparable
     * or the sort throws.
     */
    private static <T> List<T> iterable(java.util.Iterator<T> iterator) {
        List<T> list = new java.util.ArrayList<>();
        iterator.forEachRemaining(list::add);
        list.sort(null);
        return list;
    }
}
