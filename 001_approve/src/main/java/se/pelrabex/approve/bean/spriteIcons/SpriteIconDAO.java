package se.pelrabex.approve.bean.spriteIcons;

/**
 * One entry of the sprite icon map: the icon's index in the sprite and its CSS class name.
 */
public class SpriteIconDAO {
  private final long index;
  private final String name;

  public SpriteIconDAO(long index, String name) {
    this.index = index;
    this.name = name;
  }

  public long getIndex() {
    return index;
  }

  public String getName() {
    return name;
  }
}
