/*
 * Builds a JSON-ready view of one REST model, turning its per-language data into maps keyed by
 * each language's combined ISO code. The constructor does all the work in one pass over the
 * RestModel, using the RestContext for the language set and object lookups. Child objects,
 * vertices, subscribers and the workflow each become their own DTO, and the private helpers derive
 * the SVG map and edge label positions. Rich-text attributes go to descriptions, with their links
 * rewritten through a REST service built from the request. All other attributes go to attributes.
 * Jackson writes the result through the getters in the order set by @JsonPropertyOrder.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.ws.rs.container.ContainerRequestContext;

import java.awt.Point;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.helper.LinkResolver;
import se.pelrabex.approve.helper.RestServiceHelper;
import se.pelrabex.approve.layout.Layout;
import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;
import se.pelrabex.mt.rest.RestRevisionEntry;
import se.pelrabex.mt.rest.RestService;

/**
 * Fixes the key order of the serialized JSON, so clients see identity fields first and the bulky
 * lists last.
 */
@JsonPropertyOrder({
        "uuid",
        "ref",
        "id",
        "type",
        "width",
        "height",
        "titles",
        "svg",
        "prefix",
        "owner",
        "group",
        "created",
        "lastModified",
        "lastModifiedBy",
        "documents",
        "descriptions",
        "workflow",
        "customRelations",
        "attributes",
        "subscribers",
        "extensionFields",
        "layout",
        "objects",
        "vertices",
        "layers",
        "edgeBreakdowns"
})
public class PagesModelJSDto {

    private static final Logger LOG = Logger.getLogger(PagesModelJSDto.class.getName());

    private final String uuid;
    // On reading JSON, the key webId is also accepted for this property, as modelType and title
    // are for type and titles below.
    @JsonAlias("webId")
    private final String ref;
    private final long id;
    @JsonAlias("modelType")
    private final String type;
    private final int width;
    private final int height;
    // Keyed by combined ISO code, with one entry per context language even when the model has no
    // title in that language, in which case the value is whatever getTitle returned.
    @JsonAlias("title")
    private final Map<String, String> titles;
    // Per-language SVG taken from a single revision entry; empty when no workflow state change
    // carried any SVG.
    private final Map<String, String> svg;
    private final String prefix;
    private final String owner;
    private final String group;
    private final ZonedDateTime created;
    private final ZonedDateTime lastModified;
    private final String lastModifiedBy;
    private List<String> documents;
    private final Map<String, AttributeDto> descriptions;
    private final WorkflowDto workflow;
    // The constructor always sets this to a new empty map.
    private Map<String, CustomRelationDto> customRelations;
    private final Map<String, AttributeDto> attributes;
    private final List<SubscriberDto> subscribers;
    private final List<ObjectDto> objects;
    private final List<VertexDto> vertices;
    // Distinct layer ids of the vertices, so vertices on layers 1, 1 and 2 give {1, 2}.
    private final Set<Long> layers;
    // Keyed by edge id, and only holds edges that have at least two points and at least one
    // breakdown.
    private final Map<Long, EdgeBreakdownDto> edgeBreakdowns;
    // Every instance refers to the same Layout.MODEL_LAYOUT object.
    private final LayoutDto layout = Layout.MODEL_LAYOUT;

    // The context must hold at least one language, because getAttributes takes the first one from
    // its iterator. Owner and lastModifiedBy are dereferenced without a null check, while group
    // may be absent.
    public PagesModelJSDto(RestModel model,
                           RestContext context,
                           SpriteIconsBean spriteIconsBean,
                           ContainerRequestContext containerRequestContext,
                           long repositoryID
    ) {
        this.uuid = model.getUUID();
        this.ref = model.getWebId();
        this.id = model.getId();
        this.type = model.getModelType();
        // Bounds are truncated to int, so a width of 120.9 becomes 120.
        this.width = (int) model.getBounds().getWidth();
        this.height = (int) model.getBounds().getHeight();
        this.titles = context.languages().stream().collect(HashMap::new,
                (titles, restLanguage) -> titles.put(restLanguage.getLocale().getCombinedISOCode(),
                model.getTitle(restLanguage.getLocale())), HashMap::putAll);
        // Runs after id is assigned, because getSvg logs getId() when no SVG is found.
        this.svg = getSvg(model.getRevisionLog(), context.languages());
        this.prefix = model.getPrefix();
        this.owner = model.getOwner().getFullName();
        this.group = model.getGroup() != null ? model.getGroup().getName() : null;
        this.created = model.getCreated();
        this.lastModified = model.getLastModified();
        this.lastModifiedBy = model.getLastModifiedBy().getFullName();
        this.documents = model.getDocuments().stream().map(doc -> doc.getId().encode()).collect(Collectors.toList());
        this.descriptions = getDescriptions(model.getAttributes().stream().filter(restAttribute -> "se.pelrabex.rich.text".equals(restAttribute.getDataType())).collect(Collectors.toList()), model::getAttributeStringValue, context, containerRequestContext, repositoryID);
        this.workflow = new WorkflowDto(model);
        this.customRelations = new HashMap<>();
        this.attributes = getAttributes(model.getAttributes().stream().filter(restAttribute -> !"se.pelrabex.rich.text".equals(restAttribute.getDataType())).collect(Collectors.toList()), model::getAttributeStringValue, context, spriteIconsBean);
        this.subscribers = model.getSubscribers().stream().map(SubscriberDto::new).collect(Collectors.toList());
        this.objects = model.getObjects().stream().map(restObject -> new ObjectDto(restObject, context, spriteIconsBean, containerRequestContext, repositoryID)).collect(Collectors.toList());
        this.vertices = model.getVertices().stream().map(VertexDto::new).collect(Collectors.toList());
        // Reads this.vertices, so it must stay after the vertices are built.
        this.layers = this.vertices.stream().map(VertexDto::getLid).collect(Collectors.toSet());
        this.edgeBreakdowns = getEdgeBreakdowns(model);
    }

    // Picks the newest workflowStateChanged entry that has SVG in at least one context language,
    // then copies that entry's SVG for each language that has one. For example, if the entry at t1
    // has English SVG and a later one at t2 has none, the entry at t1 is used. A missing SVG is
    // only logged, and an empty map is returned.
    @JsonIgnore
    private Map<String, String> getSvg(List<RestRevisionEntry> revisionEntries, Set<RestLanguage> languages) {
        Map<String, String> modelSvg = new HashMap<>();
        Optional<RestRevisionEntry> lastRevisionEntry = revisionEntries.stream()
                .filter(restRevisionEntry -> "workflowStateChanged".equals(restRevisionEntry.getType()))
                .filter(restRevisionEntry -> languages.stream().map(restLanguage -> restRevisionEntry.getModelSvg(restLanguage.getLocale()))
                        .anyMatch(Objects::nonNull))
                .max(Comparator.comparing(RestRevisionEntry::getTime));
        lastRevisionEntry.ifPresent(restRevisionEntry -> languages.forEach(restLanguage -> {
            String svg = restRevisionEntry.getModelSvg(restLanguage.getLocale());
            if (svg != null) {
                modelSvg.put(restLanguage.getLocale().getCombinedISOCode(), svg);
            }
        }));

        if (modelSvg.isEmpty()) {
            LOG.severe("Model id=" + getId() + " does not have any SVG data, probably not approved?");
        }
        return modelSvg;
    }

    // Places each breakdown label at the midpoint of the edge's first segment, using integer
    // division that truncates toward zero. Points (10,20) to (15,40) give x = 10 + 5/2 = 12 and y
    // = 20 + 20/2 = 30. Points (10,0) to (5,0) give x = 10 + (-5/2) = 8.
    @JsonIgnore
    private Map<Long, EdgeBreakdownDto> getEdgeBreakdowns(RestModel restModel) {
        Map<Long, EdgeBreakdownDto> edgeBreakdowns = new HashMap<>();
        for (RestEdge edge : restModel.getEdges()) {
            List<Point> points = edge.getPoints();
            if (points.size() > 1 && !edge.getBreakdowns().isEmpty()) {
                Point first = points.get(0);
                Point second = points.get(1);
                int x = first.x + ((second.x - first.x) / 2);
                int y = first.y + ((second.y - first.y) / 2);
                edgeBreakdowns.put(edge.getId(), new EdgeBreakdownDto(edge, x, y));
            }
        }

        return edgeBreakdowns;
    }

    // Entries are keyed by attribute UUID through computeIfAbsent, so a repeated UUID reuses one
    // entry, and the later attribute's data type, titles and contents replace the earlier ones.
    // Symbol attributes become ObjectAttributeDto, filled in from the object their value names.
    @JsonIgnore
    public static Map<String, AttributeDto> getAttributes(List<RestAttribute> restAttributes, BiFunction<RestAttribute, RestLocale, Optional<String>> attributeValueGetter, RestContext context, SpriteIconsBean spriteIconsBean) {
        Map<String, AttributeDto> attributes = new HashMap<>();
        for (RestAttribute restAttribute : restAttributes) {
            AttributeDto attributeDto;
            if ("se.pelrabex.symbol.attribute".equals(restAttribute.getDataType())) {
                ObjectAttributeDto objectAttributeDto = (ObjectAttributeDto) attributes.computeIfAbsent(restAttribute.getUUID(), uuid -> new ObjectAttributeDto());
                // The reference is read in one language only: the first one the language set's
                // iterator yields. With no languages, next() throws NoSuchElementException.
                Optional<String> attributeValueOpt = attributeValueGetter.apply(restAttribute, context.languages().iterator().next().getLocale());
                if (attributeValueOpt.isPresent()) {
                    RestObject attributeObject = context.object(attributeValueOpt.get());
                    // If the value names no object in the context, the entry keeps no object
                    // fields but still gets titles and contents.
                    if (attributeObject != null) {
                        objectAttributeDto.setObjectUuid(attributeObject.getUUID());
                        objectAttributeDto.setObjectId(attributeObject.getId());
                        objectAttributeDto.setModelUuid(ObjectDto.getOwningModelRef(attributeObject));
                        objectAttributeDto.setIcon(spriteIconsBean.getCssClassNameForUrl(attributeObject));
                    }
                }
                attributeDto = objectAttributeDto;
            } else {
                attributeDto = attributes.computeIfAbsent(restAttribute.getUUID(), uuid -> new AttributeDto());
            }

            attributeDto.setDataType(restAttribute.getDataType());
            Map<String, String> titles = new HashMap<>();
            Map<String, String> contents = new HashMap<>();
            // Titles get a key for every language, but contents only for languages where the
            // getter returns a value.
            context.languages().forEach(restLanguage -> {
                titles.put(restLanguage.getLocale().getCombinedISOCode(), restAttribute.getTitle(restLanguage.getLocale()));
                Optional<String> value = attributeValueGetter.apply(restAttribute, restLanguage.getLocale());
                value.ifPresent(v -> contents.put(restLanguage.getLocale().getCombinedISOCode(), v));
            });
            attributeDto.setTitles(titles);
            attributeDto.setContents(contents);
        }
        return attributes;
    }

    // Works like the non-symbol path of getAttributes, except that each value is passed through
    // LinkResolver.fixLinks for its repository and locale.
    @JsonIgnore
    public static Map<String, AttributeDto> getDescriptions(List<RestAttribute> restAttributes, BiFunction<RestAttribute, RestLocale, Optional<String>> attributeValueGetter, RestContext context, ContainerRequestContext containerRequestContext, long repositoryID) {
        // One RestService serves every attribute and language in this call, and it is created even
        // when the list is empty.
        RestService restService = RestServiceHelper.createRest(containerRequestContext);
        Map<String, AttributeDto> attributes = new HashMap<>();
        for (RestAttribute restAttribute : restAttributes) {
            AttributeDto attributeDto = attributes.computeIfAbsent(restAttribute.getUUID(), uuid -> new AttributeDto());
            attributeDto.setDataType(restAttribute.getDataType());
            Map<String, String> titles = new HashMap<>();
            Map<String, String> contents = new HashMap<>();
            context.languages().forEach(restLanguage -> {
                titles.put(restLanguage.getLocale().getCombinedISOCode(), restAttribute.getTitle(restLanguage.getLocale()));
                Optional<String> value = attributeValueGetter.apply(restAttribute, restLanguage.getLocale());
                value.ifPresent(v -> contents.put(restLanguage.getLocale().getCombinedISOCode(), LinkResolver.fixLinks(repositoryID, v, restService, restLanguage.getLocale())));
            });
            attributeDto.setTitles(titles);
            attributeDto.setContents(contents);
        }
        return attributes;
    }

    public String getUuid() {
        return uuid;
    }

    public String getRef() {
        return ref;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public Map<String, String> getSvg() {
        return svg;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getOwner() {
        return owner;
    }

    public String getGroup() {
        return group;
    }

    public ZonedDateTime getCreated() {
        return created;
    }

    public ZonedDateTime getLastModified() {
        return lastModified;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public List<String> getDocuments() {
        return documents;
    }

    public Map<String, AttributeDto> getDescriptions() {
        return descriptions;
    }

    public WorkflowDto getWorkflow() {
        return workflow;
    }

    public Map<String, CustomRelationDto> getCustomRelations() {
        return customRelations;
    }

    public Map<String, AttributeDto> getAttributes() {
        return attributes;
    }

    public List<SubscriberDto> getSubscribers() {
        return subscribers;
    }

    public List<ObjectDto> getObjects() {
        return objects;
    }

    public List<VertexDto> getVertices() {
        return vertices;
    }

    public Set<Long> getLayers() {
        return layers;
    }

    public Map<Long, EdgeBreakdownDto> getEdgeBreakdowns() {
        return edgeBreakdowns;
    }

    public LayoutDto getLayout() {
        return layout;
    }

}
