/*
 * Serves the JSON payloads a pages front end loads for one model, with one GET endpoint per file
 * name under a server, repository and model path. Every endpoint first gets a RestContext from
 * cachedRestBean for the request, repository and model. Most endpoints then look up the model in
 * that context, reject an unknown id, and hand the model and the context's languages to a builder:
 * PagesModelJSDto, Layout, ModelIndex or DocumentDto. The documents endpoint also collects
 * documents linked from rich-text attribute values through getDocumentsInDescriptions. It fetches
 * any linked document that the context lacks through a RestService built from the request.
 */
package se.pelrabex.approve.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jsoup.Jsoup;

import se.pelrabex.approve.bean.CachedRestBean;
import se.pelrabex.approve.bean.StaticResourceBean;
import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.dto.DocumentDto;
import se.pelrabex.approve.dto.PagesModelJSDto;
import se.pelrabex.approve.helper.RestServiceHelper;
import se.pelrabex.approve.index.ModelIndex;
import se.pelrabex.approve.layout.Layout;
import se.pelrabex.approve.translations.Translations;
import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestBasicDocument;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestService;
import se.pelrabex.mt.rest.impl.RestBasicDocumentImpl;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

@Path("/srv/{serverId}/repo/{repoId}/model/{modelId}/pages")
public class PagesApi {

    private static final Logger LOG = Logger.getLogger(PagesApi.class.getName());
    /**
     * Reading ignores unknown JSON properties. The mapper gets its date settings later in init,
     * once injection is done, and only getModelJS writes through it.
     */
    private final ObjectMapper OBJECT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @EJB
    private StaticResourceBean staticResourceBean;

    @EJB
    private SpriteIconsBean spriteIconsBean;
    
    @EJB
    private CachedRestBean cachedRestBean;

    public PagesApi() {

    }

    @PostConstruct
    public void init() {
        // JavaTimeModule lets java.time values be written, and turning off
        // WRITE_DATES_AS_TIMESTAMPS writes them as ISO text instead of numbers.
        OBJECT_MAPPER.registerModule(new JavaTimeModule());
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // When reading, dates keep the offset given in the input rather than being shifted to the
        // context's time zone.
        OBJECT_MAPPER.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
    }

    @GET
    @Path("model.js")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Produces the model.js file.",
            description = "The data about the "
                    + "requested model is produced by this endpoint in a format that is understood by the pages front-end application.")
    public Response getModelJS(
            @Context ContainerRequestContext containerRequestContext,
            @PathParam("serverId") String serverId,
            @PathParam("repoId") Long repoId,
            @PathParam("modelId") Long modelId) throws IOException {

        // The context is looked up per request, repository and model, and the model is then read
        // from it.
        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);
        RestModel model = context.model(modelId);

        // An unknown model id is answered with 400, not 404. model.js, layout.js,
        // models-index.js and documents.js all behave this way.
        if (model == null) {
            LOG.warning("Model with id=" + modelId + " could not be found using MTServer's REST API");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // The DTO is written out by the mapper set up in init, so its dates come out as ISO
        // strings.
        PagesModelJSDto output = new PagesModelJSDto(model, context, spriteIconsBean, containerRequestContext, repoId);

        return Response.ok(OBJECT_MAPPER.writeValueAsString(output)).build();
    }

    @GET
    @Path("layout.js")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Produces the layout.js file.", description = "layout.js file required by pages front-end application is produced with the data related to the requested model.")
    public Response getLayoutJS(
            @Context ContainerRequestContext containerRequestContext,
            @PathParam("serverId") String serverId,
            @PathParam("repoId") Long repoId,
            @PathParam("modelId") Long modelId) {

        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);
        RestModel model = context.model(modelId);

        if (model == null) {
            LOG.warning("Model with id=" + modelId + " could not be found using MTServer's REST API");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // The layout is built for the model in every language the context holds.
        Layout layout = Layout.loadLayout(model, context.languages(), spriteIconsBean);

        return Response.ok(layout.toJson()).build();
    }

    @GET
    @Path("models-index.js")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Produces the models-index.js file.",
            description = "models-index.js file is required by pages front-end application. This endpoint produces a models-index.js file with data for the requested model.")
    public Response getModelIndexJS(
            @Context ContainerRequestContext containerRequestContext,
            @PathParam("serverId") String serverId,
            @PathParam("repoId") Long repoId,
            @PathParam("modelId") Long modelId) {

        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);
        RestModel model = context.model(modelId);

        if (model == null) {
            LOG.warning("Model with id=" + modelId + " could not be found using MTServer's REST API");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // ModelIndex takes a list of models, and here it gets a one-element list with just the
        // requested model.
        ModelIndex index = new ModelIndex(List.of(model), context.languages(), spriteIconsBean);

        return Response.ok(index.toJson()).build();
    }

    @GET
    @Path("translations.js")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Produces the translations.js file.",
            description = "translations.js file is required by pages front-end application to change language. This endpoint produces this file "
                    + "including the languages that are available for the requested model."
    )
    public Response getTranslationsJS(
            @Context ContainerRequestContext containerRequestContext,
            @PathParam("serverId") String serverId,
            @PathParam("repoId") Long repoId,
            @PathParam("modelId") Long modelId) {

        // Only the languages are read from the context, so an unknown model id is not checked or
        // rejected here.
        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);
        String translations = Translations.getTranslationsJSON(context.languages());

        return Response.ok(translations).build();
    }

    @GET
    @Path("documents.js")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Produces the documents.js file.",
            description = "documents.js file which is required by pages front-end application contains data about all the documents used in the"
                    + " requested model."
    )
    public Response getDocumentsJS(
            @Context ContainerRequestContext containerRequestContext,
            @PathParam("serverId") String serverId,
            @PathParam("repoId") Long repoId,
            @PathParam("modelId") Long modelId) {

        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);
        // The RestService is built from the incoming request. It fetches linked documents the
        // context lacks and is passed into each DocumentDto.
        RestService restService = RestServiceHelper.createRest(containerRequestContext);
        RestModel model = context.model(modelId);

        if (model == null) {
            LOG.warning("Model with id=" + modelId + " could not be found using MTServer's REST API");
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // Documents attached to the model and to each of its objects, with duplicates (by equals)
        // dropped.
        Stream<RestBasicDocument> modelAndObjectsDocuments = Stream.concat(
                model.getDocuments().stream(),
                model.getObjects().stream().flatMap(obj -> obj.getDocuments().stream())
        ).distinct();
        Stream<RestBasicDocument> documentsLinkedInDescriptions = getDocumentsInDescriptions(model, context, restService, repoId);
        // Concatenates again and runs distinct a second time, since a document linked in a
        // description may also be attached directly.
        Stream<RestBasicDocument> allDocuments = Stream.concat(modelAndObjectsDocuments, documentsLinkedInDescriptions).distinct();
        // Keyed by the encoded document id, so if two documents encode to the same key, the one
        // put last is kept.
        Map<String, DocumentDto> map = new HashMap<>();
        allDocuments.forEach(doc -> {
            try {
                DocumentDto dto = new DocumentDto(doc, spriteIconsBean, repoId, restService, context);
                map.put(doc.getId().encode(), dto);
            } catch (Exception ex) {
                // A document whose DTO fails is logged and left out, so the others are still
                // returned.
                LOG.log(Level.SEVERE, "Failed to create DTO for document: " + doc.getId(), ex);
            }
        });

        // The map is handed to the JAX-RS provider for serialization, not to OBJECT_MAPPER.
        return Response.ok(map).build();
    }

    /**
     * Collects the documents referenced by links in rich-text attributes of the model and its
     * objects, in every language of the context. The stream is lazy, so no lookups or REST calls
     * run until the caller consumes it.
     */
    public static Stream<RestBasicDocument> getDocumentsInDescriptions(RestModel model, RestContext context, RestService restService, long repositoryID) {
        // Takes the model's own attributes plus each object's attributes, and keeps only those
        // whose data type is "se.pelrabex.rich.text".
        return Stream.concat(model.getAttributes().stream(), model.getObjects().stream().flatMap(restObject -> restObject.getAttributes().stream()))
                .filter((RestAttribute restAttribute) -> "se.pelrabex.rich.text".equals(restAttribute.getDataType()))
                .flatMap((restAttribute) -> {
                    // Reads the attribute's value once per context language and drops languages
                    // with no value, so one attribute can yield several HTML strings to parse.
                    return context.languages().stream()
                            .map(restLanguage -> model.getAttributeStringValue(restAttribute, restLanguage.getLocale())).filter(Optional::isPresent).map(Optional::get);
                })
                .map(Jsoup::parse)
                .map(document -> document.getElementsByTag("a"))
                .flatMap(elements -> elements.stream().map(element -> element.attr("href")))
                .filter(href -> href.startsWith("EXTERNAL_DOCUMENT"))
                .map(href -> {
                    // Keeps the part after the first colon, trimmed. For example,
                    // "EXTERNAL_DOCUMENT: 42 " gives "42", and an href with the prefix but no
                    // colon becomes null and is filtered out.
                    int idx = href.indexOf(":");
                    if (idx < 0) {
                        return null;
                    }
                    return href.substring(idx + 1).trim();
                })
                .filter(Objects::nonNull)
                .distinct()
                .map(uuid -> {
                    // The context is tried first. On a miss, the document endpoint is asked for
                    // the "basicDocuments" form in this repository, and a null answer drops the id
                    // from the result.
                    RestBasicDocument document = context.document(uuid);
                    if (document == null) {
                        JsonData doc = restService.getDocumentEndpoint().getDocument(repositoryID, uuid, "basicDocuments", null);
                        if (doc == null) {
                            return null;
                        }
                        document = new RestBasicDocumentImpl(null, doc);
                    }
                    return document;
                }).filter(Objects::nonNull);
    }
}
