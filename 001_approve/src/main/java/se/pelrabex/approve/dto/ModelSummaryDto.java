/*
 * Immutable summary of a model that Jackson serializes: type, ref, localized titles, icon and
 * prefix. It also holds an id and a last-modified time, which @JsonIgnore keeps out of JSON but
 * which are still readable in Java. Only lastModified can change after construction.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.ZonedDateTime;
import java.util.Map;

import se.pelrabex.mt.rest.RestLocale;

public class ModelSummaryDto {

  private final String type;
  private final String ref;
  private final Map<RestLocale, String> titles;
  private final String icon;
  private final String prefix;
  /**
   * Ignoring the field also hides its getter and setter from Jackson, so the property is neither
   * written nor read.
   */
  @JsonIgnore
  private       ZonedDateTime lastModified;
  @JsonIgnore
  private final Long id;

  public ModelSummaryDto(final Long id,
                         final String type,
                         final String ref,
                         final Map<RestLocale, String> titles,
                         final String icon,
                         final String prefix,
                         final ZonedDateTime lastModified) {
    this.id = id;
    this.type = type;
    this.ref = ref;
    this.titles = titles;
    this.icon = icon;
    this.prefix = prefix;
    this.lastModified = lastModified;
  }

  public String getType() {
    return type;
  }

  public String getRef() {
    return ref;
  }

  public Map<RestLocale, String> getTitles() {
    return titles;
  }

  public String getIcon() {
    return icon;
  }

  public String getPrefix() {
    return prefix;
  }

  public ZonedDateTime getLastModified() {
    return lastModified;
  }

  public void setLastModified(final ZonedDateTime lastModified) {
    this.lastModified = lastModified;
  }

  public Long getId() {
    return id;
  }
}
