/*
 * Copies a RestVertex's id, object id, bounds, layer id and z-order into final fields once, in the
 * constructor, so the result cannot change afterwards. @JsonPropertyOrder fixes the JSON field
 * order as id, oid, x, y, w, h, lid, z. Each @JsonAlias gives a longer name that Jackson also
 * accepts for a short field when reading JSON.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import se.pelrabex.mt.rest.RestVertex;

@JsonPropertyOrder({"id", "oid", "x", "y", "w", "h", "lid", "z"})
public class VertexDto {
    private final long id;
    @JsonAlias("object")
    private final long oid;
    private final double x;
    private final double y;
    @JsonAlias("width")
    private final double w;
    @JsonAlias("height")
    private final double h;
    @JsonAlias("layer")
    private final long lid;
    @JsonAlias("zOrder")
    private final int z;

    // The vertex's object, bounds and layer are dereferenced without checks, so none of them may
    // be null.
    public VertexDto(RestVertex restVertex) {
        this.id = restVertex.getId();
        this.oid = restVertex.getObject().getId();
        this.x = restVertex.getBounds().getX();
        this.y = restVertex.getBounds().getY();
        this.w = restVertex.getBounds().getWidth();
        this.h = restVertex.getBounds().getHeight();
        this.lid = restVertex.getLayer().getId();
        this.z = restVertex.getZOrder();
    }

    public long getId() {
        return id;
    }

    public long getOid() {
        return oid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }

    public long getLid() {
        return lid;
    }

    public int getZ() {
        return z;
    }
}
