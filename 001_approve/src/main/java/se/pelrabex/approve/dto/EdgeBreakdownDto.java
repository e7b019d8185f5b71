package se.pelrabex.approve.dto;

import java.util.List;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestEdge;
import se.pelrabex.mt.rest.RestModel;

/**
 * A breakdown on an edge, placed at the midpoint (x, y) of the edge's first segment, with the ids
 * of the models it breaks down to.
 */
public class EdgeBreakdownDto {
  private final long id;
  private final int x;
  private final int y;
  private final List<Long> breaksDownTo;

  public EdgeBreakdownDto(RestEdge edge, int x, int y) {
    this.id = edge.getId();
    this.x = x;
    this.y = y;
    this.breaksDownTo = edge.getBreakdowns().stream().map(RestModel::getId).collect(Collectors.toList());
  }

  public long getId() {
    return id;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public List<Long> getBreaksDownTo() {
    return breaksDownTo;
  }
}
