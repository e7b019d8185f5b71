/*
 * Turns a list of REST models into a map from model id to a summary DTO and serializes that map
 * with Jackson. Each summary holds the model's title in every supplied language, its sprite CSS
 * class from SpriteIconsBean, and its type, web id, prefix and last-modified value.
 */
package se.pelrabex.approve.index;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.dto.ModelSummaryDto;
import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.rest.RestModel;

public class ModelIndex {

  private final Map<Long, ModelSummaryDto> index;
  private final Set<RestLanguage> languages;

  private final SpriteIconsBean spriteIconsBean;

  public ModelIndex(List<RestModel> models, Set<RestLanguage> languages, SpriteIconsBean spriteIconsBean) {
    this.languages = languages;
    // Both fields must be set before createIndex runs, because createModelSummary reads languages
    // and spriteIconsBean.
    this.spriteIconsBean = spriteIconsBean;
    this.index = createIndex(models);
  }

  private Map<Long, ModelSummaryDto> createIndex(Collection<RestModel> models) {
    return models
        .stream()
        .map(this::createModelSummary)
        .collect(Collectors.toMap(ModelSummaryDto::getId, Function.identity()));
  }

  private ModelSummaryDto createModelSummary(RestModel model) {
    Map<RestLocale,String> modelTitles = getModelTitles(model);
    return new ModelSummaryDto(
        model.getId(),
        model.getModelType(),
        model.getWebId(),
        modelTitles,
        spriteIconsBean.getCssClassNameForUrl(model),
        model.getPrefix(),
        model.getLastModified());
  }

  private Map<RestLocale,String> getModelTitles(RestModel model) {
    // One entry per language locale; if two languages share a locale, only the last title is kept.
    Map<RestLocale,String> modelTitles = new HashMap<>();
    for (RestLanguage language : languages) {
      modelTitles.put(language.getLocale(), model.getTitle(language.getLocale()));
    }
    return modelTitles;
  }
  public String toJson(){
    try {
      // Jackson writes the Long keys as JSON property names, giving an object keyed by model id.
      return new ObjectMapper().writeValueAsString(index);
    } catch (JsonProcessingException ex) {
      throw new RuntimeException(ex);
    }
  }

}
