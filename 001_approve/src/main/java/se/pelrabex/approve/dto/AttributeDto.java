package se.pelrabex.approve.dto;

import java.util.Map;

/**
 * One attribute of a model or object: its data type, and its titles and contents per combined ISO
 * code.
 */
public class AttributeDto {
  private String dataType;
  private Map<String, String> titles;
  private Map<String, String> contents;

  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public Map<String, String> getTitles() {
    return titles;
  }

  public void setTitles(Map<String, String> titles) {
    this.titles = titles;
  }

  public Map<String, String> getContents() {
    return contents;
  }

  public void setContents(Map<String, String> contents) {
    this.contents = contents;
  }
}
