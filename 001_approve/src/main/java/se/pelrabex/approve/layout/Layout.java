/*
 * Builds a viewer layout JSON for one model by reading the classpath template layout-template.json
 * and editing the parsed tree in place. The included languages, default locale, start model, the
 * description and attribute fields of the model and object panels, the layers and the theme sprite
 * are all rewritten from the model, its languages and SpriteIconsBean. Template fields of type
 * "description" and "attribute" act as prototypes: each one is removed and replaced by one copy
 * per attribute. The template must contain every JSON pointer used here, because at() returns a
 * missing node there and the casts to ObjectNode or ArrayNode throw.
 */
package se.pelrabex.approve.layout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.dto.LayoutDto;
import se.pelrabex.mt.rest.RestAttribute;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestVertex;

public class Layout {

  private static final Logger LOG = Logger.getLogger(Layout.class.getName());

  public static LayoutDto OBJECT_LAYOUT = new LayoutDto(7580044207469400660L);
  public static LayoutDto MODEL_LAYOUT = new LayoutDto(-4865278339815215072L);

  private final JsonNode layoutJson;

  /**
   * A fresh template is read and parsed on each call, so each Layout owns its own tree and edits
   * never carry over between models.
   */
  public static Layout loadLayout(RestModel model, Set<RestLanguage> languages, SpriteIconsBean spriteIconsBean) {
    JsonNode templateJson = parseJSON(readLayoutTemplateJSONString());
    return new Layout(updateLayoutJson(templateJson, model, languages, spriteIconsBean));
  }

  private Layout(JsonNode layoutJson) {
    this.layoutJson = layoutJson;
  }

  public String toJson() {
    return layoutJson.toPrettyString();
  }

  private static JsonNode updateLayoutJson(JsonNode node, RestModel model, Set<RestLanguage> languages, SpriteIconsBean spriteIconsBean) {
    updateIncludedLanguages(node, model, languages);
    updateDefaultLocale(node, model, languages);
    updateStartModel(node, model);
    updateAttributes(node, model, languages);
    updateLayers(node, model, languages, spriteIconsBean);
    ((ObjectNode) node.at("/theme")).set("sprite", spriteIconsBean.getSprites());
    return node;
  }

  private static void updateIncludedLanguages(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    ArrayNode array = (ArrayNode) root.at("/includedLanguages");
    // Template language entries are cleared, so only the supplied languages remain, in the set's
    // iteration order.
    array.removeAll();
    for (RestLanguage language : languages) {
      ObjectNode languageNode = array.addObject();
      languageNode.put("title", language.getName());
      languageNode.put("uuid", language.getUUID());
      languageNode.put("locale", language.getLocale().getCombinedISOCode());
    }
  }

  private static void updateDefaultLocale(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    if (!languages.isEmpty()) {
      // When the set is non-empty, at least one language must be flagged default, or get() throws
      // NoSuchElementException; if several are flagged, findAny may return any of them. With an
      // empty set the template's defaultLocale is kept.
      RestLanguage defaultLanguage = languages.stream().filter(RestLanguage::isDefault).findAny().get();
      ((ObjectNode) root).put("defaultLocale", defaultLanguage.getLocale().getCombinedISOCode());
    }
  }

  private static void updateStartModel(JsonNode root, RestModel model) {
    ((ObjectNode) root).put("startModel", model.getUUID());
  }

  private static void updateAttributes(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    // Descriptions are attributes with data type "se.pelrabex.rich.text", and every other
    // attribute becomes a plain attribute field; model and object attributes fill separate panels.
    updateModelDescriptions(root, model, languages);
    updateModelAttributes(root, model, languages);
    updateObjectDescriptions(root, model, languages);
    updateObjectAttributes(root, model, languages);
  }

  private static void updateModelDescriptions(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    Collection<RestAttribute> modelDescriptions = model.getAttributes().stream()
        .filter(attr -> "se.pelrabex.rich.text".equals(attr.getDataType()))
        .collect(Collectors.toSet());
    cloneAttributeFields(root,
        "/panels/left/model/0/tabs/0/fields",
        "description",
        modelDescriptions,
        "descriptionUUID",
        languages);
  }

  private static void updateModelAttributes(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    Collection<RestAttribute> modelAttributes = model.getAttributes().stream()
        .filter(attr -> !"se.pelrabex.rich.text".equals(attr.getDataType()))
        .collect(Collectors.toSet());
    cloneAttributeFields(root,
        "/panels/left/model/0/tabs/0/fields",
        "attribute",
        modelAttributes,
        "attributeUUID",
        languages);
  }

  private static void updateObjectDescriptions(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    // Attributes of all objects are pooled into one set, so the object panel gets one field per
    // distinct attribute, not one per object.
    Collection<RestAttribute> objectDescriptions = model.getObjects().stream()
        .flatMap(obj -> obj.getAttributes().stream())
        .filter(attr -> "se.pelrabex.rich.text".equals(attr.getDataType()))
        .collect(Collectors.toSet());
    cloneAttributeFields(root,
        "/panels/left/object/0/tabs/0/fields",
        "description",
        objectDescriptions,
        "descriptionUUID",
        languages);
  }

  private static void updateObjectAttributes(JsonNode root, RestModel model, Set<RestLanguage> languages) {
    Collection<RestAttribute> objectAttributes = model.getObjects().stream()
        .flatMap(obj -> obj.getAttributes().stream())
        .filter(attr -> !"se.pelrabex.rich.text".equals(attr.getDataType()))
        .collect(Collectors.toSet());
    cloneAttributeFields(root,
        "/panels/left/object/0/tabs/0/fields",
        "attribute",
        objectAttributes,
        "attributeUUID",
        languages);
  }

  private static void cloneAttributeFields(JsonNode root, String fieldsJsonPtr, String fieldType, Collection<RestAttribute> attributes, String uuidPropertyToSet, Set<RestLanguage> languages) {
    ArrayNode fields = (ArrayNode) root.at(fieldsJsonPtr);
    int idx = findFirstFieldByType(fields, fieldType);
    if (idx == -1) {
      throw new RuntimeException(String.format("No field found with type '%s' in layout-template.json at %s", fieldType, fieldsJsonPtr));
    }
    // The prototype is removed even when attributes is empty, so no placeholder field is left in
    // the output.
    JsonNode templateField = fields.remove(idx);
    for (RestAttribute attrib : attributes) {
      JsonNode newField = templateField.deepCopy();
      ObjectNode settings = (ObjectNode) newField.get("settings");
      settings.put("useCustomHeading", true);
      settings.put(uuidPropertyToSet, attrib.getUUID());
      // Each copy is inserted at the prototype's old index, pushing earlier copies to the right,
      // so the fields end up in reverse iteration order: for A then B the array holds B, A at that
      // spot. Headings are filled after the insert, which works because the array holds this same
      // node.
      fields.insert(idx, newField);
      ObjectNode headings = (ObjectNode) newField.get("headings");
      for (RestLanguage language : languages) {
        RestLocale locale = language.getLocale();
        // One heading per language, keyed by the locale's combined ISO code.
        headings.put(locale.getCombinedISOCode(), attrib.getTitle(locale));
      }
    }
  }

  private static int findFirstFieldByType(ArrayNode fields, String typeName) {
    for (int i = 0; i < fields.size(); i++) {
      JsonNode field = fields.get(i);
      // Fields without a "type" property are skipped, and -1 means no field matched.
      if (field.has("type") && typeName.equals(field.get("type").asText())) {
        return i;
      }
    }
    return -1;
  }

  private static void updateLayers(JsonNode root, RestModel model, Set<RestLanguage> languages, SpriteIconsBean spriteIconsBean) {
    ObjectNode layers = (ObjectNode) root.at("/layers");
    // Template layers are cleared. Each vertex's layer is then written under its id as a string
    // key, and vertices that share a layer only rewrite the same entry, because putObject replaces
    // an existing property.
    layers.removeAll();

    model.getVertices().stream()
        .map(RestVertex::getLayer)
        .forEach(restLayer -> {
          ObjectNode layer = layers.putObject(String.valueOf(restLayer.getId()));
          layer.put("id", restLayer.getId());
          layer.put("icon", spriteIconsBean.getCssClassNameForStringUrl(restLayer.getIcon()));
          ObjectNode titles = layer.putObject("titles");
          languages.forEach(restLanguage ->
              titles.put(restLanguage.getLocale().getCombinedISOCode(), restLayer.getTitle(restLanguage.getLocale()))
          );
          layer.put("modelType", restLayer.getModelType());
          layer.put("visible", true);
          layer.put("allowHiding", true);
          layer.put("include", true);
        });
  }

  private static JsonNode parseJSON(String jsonString) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.readTree(jsonString);
    } catch (IOException ex) {
      // JSON syntax errors arrive as JsonProcessingException, which is an IOException, and are
      // rethrown unchecked.
      throw new RuntimeException("Failed to load resource layout-template.json", ex);
    }
  }

  private static String readLayoutTemplateJSONString() {
    InputStream inputResource = Layout.class.getResourceAsStream("/layout-template.json");
    try (BufferedReader input = new BufferedReader(new InputStreamReader(inputResource, StandardCharsets.UTF_8))) {
      // Lines are joined with "\n", so the resource's line endings are normalized and a trailing
      // newline is dropped.
      return input.lines().collect(Collectors.joining("\n"));
    } catch (IOException ex) {
      throw new RuntimeException("Failed to read resource layout-template.json");
    }
  }

}
