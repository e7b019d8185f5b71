/*
 * Loads a JSON map of icon URLs once, at construction, and answers CSS class names for URLs,
 * models and objects from it. Each top-level field is a URL whose object holds an index under i
 * and a class name under n. getSprites gives the reverse view, from class name to index.
 */
package se.pelrabex.approve.bean.spriteIcons;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Singleton;

import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestObject;

/**
 * This bean provides access to sprite icons.
 */
@Singleton
public class SpriteIconsBean {

  private final static String SPRITE_ICON_MAP = "/sprite-icon-map.json";
  private static final Logger LOG = Logger.getLogger(SpriteIconsBean.class.getName());
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final Map<String, SpriteIconDAO> spriteIconDataMap;

  public SpriteIconsBean() {
    spriteIconDataMap = new HashMap<>();

    // On an IOException the map stays empty and every lookup returns an empty string. A field
    // lacking i or n makes get return null, and the constructor then throws.
    try (InputStream inputResource = getClass().getResourceAsStream(SPRITE_ICON_MAP)) {
      JsonNode spriteIconData = OBJECT_MAPPER.readTree(inputResource);
      spriteIconData.fields().forEachRemaining(stringJsonNodeEntry ->
        spriteIconDataMap.put(stringJsonNodeEntry.getKey(),
          new SpriteIconDAO(stringJsonNodeEntry.getValue().get("i").asLong(),
            stringJsonNodeEntry.getValue().get("n").asText()))
      );
    }
    catch (IOException e) {
      LOG.log(Level.SEVERE, "Failed to read sprite icon data.", e);
    }
  }

  /**
   * Needs an exact URL key; a miss returns an empty string with a warning.
   */
  public String getCssClassNameForStringUrl(final String url) {
    SpriteIconDAO spriteIconDAO = spriteIconDataMap.get(url);
    if (spriteIconDAO == null) {
      LOG.log(Level.WARNING, "Sprite icon not found for url : " + url);
      return "";
    }

    return spriteIconDAO.getName();
  }

  public String getCssClassNameForUrl(final RestModel model) {
    // A model of type T is looked up as icon:model/16/T.
    return getCssClassNameForStringUrl(String.format("icon:model/16/%s", model.getModelType()));
  }

  public String getCssClassNameForUrl(final RestObject object) {
    return getCssClassNameForStringUrl(String.format("icon:symbol/16/%s", object.getVariant()));
  }

  public JsonNode getSprites() {
    ObjectNode sprites = OBJECT_MAPPER.createObjectNode();
    // URLs that share a class name collapse into one entry, and the later one in map order wins.
    spriteIconDataMap.forEach((url, spriteIconDAO) ->
      sprites.put(spriteIconDAO.getName(), spriteIconDAO.getIndex()));
    return sprites;
  }
}
