/*
 * Immutable holder for a single left value, set once by the constructor.
 */
package se.pelrabex.approve.dto;

public class LayoutDto {

  private long left;

  public LayoutDto(final long left) {
    this.left = left;
  }

  public long getLeft() {
    return left;
  }
}
