/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class RestModel extends RestItem {
    public enum ModelExpansions {
        REVISION_LOG, WORKFLOW_ROLES, ATTRIBUTES, DOCUMENTS, DIAGRAM
    }

    final List<RestVertex> vertices = new ArrayList<>();
    final List<RestEdge> edges = new ArrayList<>();

    RestModel(JsonNode json, RestContext context) {
        super(json, context);
    }

    public String getModelType() {
        return json.path("modelType").textValue();
    }

    public String getWorkflowState() {
        return json.path("workflowState").textValue();
    }

    public int getRevision() {
        return json.path("revision").asInt();
    }

    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(0, 0, json.path("bounds").path("width").asDouble(), json.path("bounds").path("height").asDouble());
    }

    public List<RestRevisionEntry> getRevisionLog() {
        List<RestRevisionEntry> log = new ArrayList<>();
        json.path("revisionLog").forEach(entry -> log.add(new RestRevisionEntry(entry, context.user(entry.path("user").asText()))));
        return log;
    }

    public List<RestUser> getApprovers() {
        return users("approvers");
    }

    public List<RestUser> getReviewers() {
        return users("reviewers");
    }

    public List<RestUser> getMaintainers() {
        return users("maintainers");
    }

    public List<RestUser> getSubscribers() {
        return users("subscribers");
    }

    /** The objects that stand on this model's vertices, each once. */
    public Collection<RestObject> getObjects() {
        return vertices.stream().map(RestVertex::getObject).distinct().collect(Collectors.toList());
    }

    public Collection<RestVertex> getVertices() {
        return vertices;
    }

    public Collection<RestEdge> getEdges() {
        return edges;
    }
}
