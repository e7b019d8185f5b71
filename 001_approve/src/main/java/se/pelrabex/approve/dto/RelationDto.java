/*
 * Describes one relation of an object for JSON output. ObjectDto.getRelations builds one instance
 * per distinct edge, and the constructor copies the edge type along with the related object's id,
 * type, icon class name, per-language titles and owning model ref.
 */
package se.pelrabex.approve.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestObject;

public class RelationDto {
    private final String edgeType;
    private final long objectId;
    private final String objectType;
    private final String icon;
    private final Map<String, String> titles;
    private final String owningModelRef;

    public RelationDto(RestEdge edge, RestObject relatedObject, Set<RestLanguage> languages, SpriteIconsBean spriteIconsBean) {
        this.edgeType = edge.getEdgeType();
        this.objectId = relatedObject.getId();
        this.objectType = relatedObject.getObjectType();
        this.icon = spriteIconsBean.getCssClassNameForUrl(relatedObject);
        this.titles = new HashMap<>();
        // Titles are keyed by combined ISO code for each given language, as in ObjectDto; an empty
        // language set gives an empty map.
        languages.forEach(r -> titles.put(r.getLocale().getCombinedISOCode(), relatedObject.getTitle(r.getLocale())));
        this.owningModelRef = ObjectDto.getOwningModelRef(relatedObject);
    }

    public String getEdgeType() {
        return edgeType;
    }

    public long getObjectId() {
        return objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getIcon() {
        return icon;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public String getOwningModelRef() {
        return owningModelRef;
    }
}
