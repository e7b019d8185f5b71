/*
 * Extends AttributeDto with an object's UUID and numeric id, a model UUID and an icon string. Each
 * is held in a plain field with a getter and a setter.
 */
package se.pelrabex.approve.dto;

public class ObjectAttributeDto extends AttributeDto {
  private String objectUuid;
  /**
   * Primitive, so it reads 0 until set.
   */
  private long objectId;
  private String modelUuid;
  private String icon;

  public String getObjectUuid() {
    return objectUuid;
  }

  public void setObjectUuid(String objectUuid) {
    this.objectUuid = objectUuid;
  }

  public long getObjectId() {
    return objectId;
  }

  public void setObjectId(long objectId) {
    this.objectId = objectId;
  }

  public String getModelUuid() {
    return modelUuid;
  }

  public void setModelUuid(String modelUuid) {
    this.modelUuid = modelUuid;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }
}
