/*
 * Turns one RestObject into a read-only JSON view of a repository object. The constructor pulls
 * every value eagerly from the object and the RestContext, and Jackson then writes the getters in
 * the order fixed by @JsonPropertyOrder. Attributes are split by data type into rich-text
 * descriptions and plain attributes, both built through PagesModelJSDto helpers. Incoming and
 * outgoing relations come from getRelations, which walks every model the object sits in and drops
 * duplicates. The static getOwningModelRef is shared with RelationDto, so related objects also
 * carry a model to link to.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;

import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.layout.Layout;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;

/**
 * Jackson writes the listed properties first and in this order; a property that has a getter but
 * is not listed, such as ref, comes after them.
 */
@JsonPropertyOrder({ "uuid", "id", "type", "variant", "titles", "prefix", "breaksDownTo", "hideBreakdownIcon",
                     "hideInformationIcon", "followLinks", "layout", "owner", "group", "created", "lastModified",
                     "lastModifiedBy", "documents", "descriptions", "usedIn", "responsibleFor",
                     "customRelations", "attributes", "fromRelations", "toRelations",
                     "webComponentUrl", "webComponentContentType", "webComponentOnClickUrl",
                     "extensionFields" })
public class ObjectDto {
    // Provider key passed to getProperties; it is read only for objects whose type is
    // WEB_COMPONENT.
    private final static String WEB_COMPONENT_PROPERTY_PROVIDER_UUID = "3e47e390-7b90-11df-8c4a-0800200c9a66";
    // Tells a client what following the object's link should do; the constructor sets NONE for
    // every instance.
    public enum FollowLinks {
        FOLLOW_BREAKDOWN, OPEN_DOCUMENT, NONE
    }

    private final SpriteIconsBean spriteIconsBean;
    private final String uuid;
    private final long id;
    private final String type;
    private final String variant;
    private final Map<String, String> titles;
    private final String prefix;
    private final List<Long> breaksDownTo; // ids of models
    // The two icon flags and followLinks are not final, but the constructor fixes them at false,
    // false and NONE.
    private boolean hideBreakdownIcon;
    private boolean hideInformationIcon;
    private FollowLinks followLinks;
    private final String owner;
    private final String group;
    private final ZonedDateTime created;
    private final ZonedDateTime lastModified;
    private final String lastModifiedBy;
    // Every instance refers to the same Layout.OBJECT_LAYOUT value rather than to a layout built
    // per object.
    private final LayoutDto layout = Layout.OBJECT_LAYOUT;
    private List<String> documents;
    private Map<String, AttributeDto> descriptions;
    // Starts empty and nothing in this class adds to it, so it is always written as an empty list.
    private final List<Long> usedIn = new ArrayList<>();
    private List<String> responsibleFor;
    private Map<String, CustomRelationDto> customRelations;
    private Map<String, AttributeDto> attributes;
    private final List<RelationDto> fromRelations;
    private final List<RelationDto> toRelations;
    private String webComponentUrl;
    private String webComponentContentType;
    private String webComponentOnClickUrl;
    private String ref;

    // Builds every field at once, so later changes to restObject are not reflected here.
    // restObject.getOwner() and getLastModifiedBy() must be non-null, because getFullName is
    // called on them directly, while a missing group just yields null. repositoryID is passed on
    // only to the descriptions helper.
    public ObjectDto(RestObject restObject,
                     RestContext context,
                     SpriteIconsBean spriteIconsBean,
                     ContainerRequestContext containerRequestContext,
                     long repositoryID) {
        this.spriteIconsBean = spriteIconsBean;
        this.uuid = restObject.getUUID();
        this.id = restObject.getId();
        this.type = restObject.getObjectType();
        this.variant = restObject.getVariant();
        // Keys are combined ISO codes. A language the object has no title in maps to null.
        this.titles = context.languages().stream()
                .collect(HashMap::new, (titles, r) -> titles.put(r.getLocale().getCombinedISOCode(), restObject.getTitle(r.getLocale())), HashMap::putAll);
        this.prefix = restObject.getPrefix();
        // Model ids in the order getBreakdowns returns them; an object with no breakdowns gives an
        // empty list.
        this.breaksDownTo = restObject.getBreakdowns().stream()
                .map(RestModel::getId)
                .collect(Collectors.toList());
        this.hideBreakdownIcon = false;
        this.hideInformationIcon = false;
        this.followLinks = FollowLinks.NONE;
        this.owner = restObject.getOwner().getFullName();
        this.group = restObject.getGroup() != null ? restObject.getGroup().getName() : null;
        this.created = restObject.getCreated();
        this.lastModified = restObject.getLastModified();
        this.lastModifiedBy = restObject.getLastModifiedBy().getFullName();
        // Each document is kept as its encoded id string, not as an object.
        this.documents = restObject.getDocuments().stream()
                .map(doc -> doc.getId().encode())
                .collect(Collectors.toList());
        // Attributes are split by data type. "se.pelrabex.rich.text" goes here and every other
        // type goes to attributes below, so no attribute appears in both maps.
        this.descriptions = PagesModelJSDto.getDescriptions(
                restObject.getAttributes()
                        .stream()
                        .filter(attr -> "se.pelrabex.rich.text".equals(attr.getDataType()))
                        .collect(Collectors.toList()),
                restObject::getAttributeStringValue,
                context,
                containerRequestContext,
                repositoryID
        );
        // responsibleFor and customRelations start empty and are not filled in here.
        this.responsibleFor = new ArrayList<>();
        this.customRelations = new HashMap<>();
        this.attributes = PagesModelJSDto.getAttributes(restObject.getAttributes()
                        .stream()
                        .filter(attr -> !"se.pelrabex.rich.text".equals(attr.getDataType()))
                        .collect(Collectors.toList()),
                restObject::getAttributeStringValue,
                context,
                spriteIconsBean);
        // fromRelations holds edges leaving this object (vertex outputs), toRelations edges
        // arriving at it (vertex inputs).
        this.fromRelations = getRelations(restObject, context.languages(), true);
        this.toRelations = getRelations(restObject, context.languages(), false);
        // Only an exact type of WEB_COMPONENT reads the provider properties, and getProperties
        // must then return a map. Each web component field keeps its default null when its key is
        // missing.
        if ("WEB_COMPONENT".equals(this.type)) {
            final Map<String, String> webComponentProperties = restObject.getProperties(WEB_COMPONENT_PROPERTY_PROVIDER_UUID);
            if (webComponentProperties.get("WebComponent.url") != null) {
                this.webComponentUrl = webComponentProperties.get("WebComponent.url");
            }
            if (webComponentProperties.get("WebComponent.contentType") != null) {
                this.webComponentContentType = webComponentProperties.get("WebComponent.contentType");
            }
            if (webComponentProperties.get("WebComponent.onClickUrl") != null) {
                this.webComponentOnClickUrl = webComponentProperties.get("WebComponent.onClickUrl");
            }
        }
        this.ref = restObject.getWebId();
    }

    // Collects the edges on every vertex, in every model containing the object, whose object has
    // the same UUID as restObject; isFrom picks outputs over inputs. Because the object can sit in
    // several models, one link can appear more than once. The set drops equal edges, and uniqueKey
    // then drops edges that share a type and a related object id. The order of the result follows
    // set iteration and is not guaranteed.
    @JsonIgnore
    private List<RelationDto> getRelations(RestObject restObject, Set<RestLanguage> languages, boolean isFrom) {
        // check for duplicate edges
        // do it with a combination of type and id
        Set<String> uniqueObjects = new HashSet<>();
        // Vertices are matched by UUID, so each vertex that stands for this object in any model
        // adds its edges.
        final Set<RestEdge> edges = restObject.getModels()
                .stream()
                .map(RestModel::getVertices)
                .flatMap(Collection::stream)
                .filter(vertex -> vertex.getObject().getUUID().equals(restObject.getUUID()))
                .map(vertex -> isFrom ? vertex.getOutputs() : vertex.getInputs())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        List<RelationDto> relationDtos = new ArrayList<>();
        for (RestEdge edge : edges) {
            // The related object is the edge's far end: its target for an outgoing edge, its
            // source for an incoming one.
            final RestObject relatedObject = isFrom ? edge.getTo().getObject() : edge.getFrom().getObject();
            // The key joins edge type and related id as text, so type "X" with id 42 gives "X42";
            // the first edge with a given key is kept and later ones are skipped.
            String uniqueKey = edge.getEdgeType() + relatedObject.getId();
            if (uniqueObjects.contains(uniqueKey)) {
                continue;
            }
            relationDtos.add(new RelationDto(edge, relatedObject, languages, spriteIconsBean));
            uniqueObjects.add(uniqueKey);
        }
        return relationDtos;
    }

    // Picks the model a related object should link to: the object's own owning model ref if set,
    // otherwise the web id of the first entry in getModels, otherwise null. A null object also
    // gives null. Example: an object with no owning ref that is found in models A and then B
    // returns A's web id.
    @JsonIgnore
    public static String getOwningModelRef(RestObject object) {
        if (object == null) {
            return null;
        }
        final String owningModelRef = object.getOwningModelRef();
        if (owningModelRef != null) {
            return owningModelRef;
        }
        final List<RestModel> includesInModels = object.getModels();
        if (includesInModels != null && !includesInModels.isEmpty()) {
            return includesInModels.get(0).getWebId();
        }
        return null;
    }

    public String getUuid() {
        return uuid;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getVariant() {
        return variant;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public String getPrefix() {
        return prefix;
    }

    public List<Long> getBreaksDownTo() {
        return breaksDownTo;
    }

    public boolean isHideBreakdownIcon() {
        return hideBreakdownIcon;
    }

    public boolean isHideInformationIcon() {
        return hideInformationIcon;
    }

    public FollowLinks getFollowLinks() {
        return followLinks;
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

    public List<Long> getUsedIn() {
        return usedIn;
    }

    public List<String> getResponsibleFor() {
        return responsibleFor;
    }

    public Map<String, CustomRelationDto> getCustomRelations() {
        return customRelations;
    }

    public Map<String, AttributeDto> getAttributes() {
        return attributes;
    }

    public List<RelationDto> getFromRelations() {
        return fromRelations;
    }

    public List<RelationDto> getToRelations() {
        return toRelations;
    }

    public String getWebComponentUrl() {
        return webComponentUrl;
    }

    public String getWebComponentContentType() {
        return webComponentContentType;
    }

    public String getWebComponentOnClickUrl() {
        return webComponentOnClickUrl;
    }

    public LayoutDto getLayout() {
        return layout;
    }

    public String getRef() {
        return ref;
    }
}
