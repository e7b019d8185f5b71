/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RestEdge {
    private final JsonNode json;
    private final RestVertex from;
    private final RestVertex to;
    private final List<RestModel> breakdowns;

    RestEdge(JsonNode json, RestVertex from, RestVertex to, List<RestModel> breakdowns) {
        this.json = json;
        this.from = from;
        this.to = to;
        this.breakdowns = breakdowns;
    }

    public long getId() {
        return json.path("id").asLong();
    }

    public String getEdgeType() {
        return json.path("edgeType").textValue();
    }

    /** The bend points, from the start to the end of the edge. */
    public List<Point> getPoints() {
        List<Point> points = new ArrayList<>();
        json.path("points").forEach(p -> points.add(new Point(p.path(0).asInt(), p.path(1).asInt())));
        return points;
    }

    public Collection<RestModel> getBreakdowns() {
        return breakdowns;
    }

    public RestVertex getFrom() {
        return from;
    }

    public RestVertex getTo() {
        return to;
    }
}
