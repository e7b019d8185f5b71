/*
 * Serves a JSON API that lists the models the caller must review or approve, returns one model's
 * data, and moves a model to a new workflow state. The list call fetches the caller's workflow
 * assignments from the upstream server over HTTP. It then loads each snapshot's models through a
 * RestService context and keeps those whose state matches the caller's role. The detail and update
 * calls get a context from the injected CachedRestBean, passing the request, repository id and
 * model id; the update call removes that context after its PUT returns. Every upstream call reads
 * the serverUrl and authHeader properties of the incoming request context.
 */
package se.pelrabex.approve.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import se.pelrabex.approve.bean.CachedRestBean;
import se.pelrabex.approve.dto.ApproveDto;
import se.pelrabex.approve.dto.ModelInitDataDto;
import se.pelrabex.approve.dto.ModelListDto;
import se.pelrabex.approve.dto.ModelListItemDto;
import se.pelrabex.approve.dto.RepositoryModelsDto;
import se.pelrabex.approve.dto.SnapshotModelsDto;
import se.pelrabex.approve.helper.RestServiceHelper;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestRevisionEntry;
import se.pelrabex.mt.rest.RestService;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

/**
 * Every path below starts with the server id segment; getModelList and approveModel copy it into
 * their results or ignore it, and none uses it to pick the upstream server.
 */
@Path("/srv/{serverId}/")
public class ApproveApi {

    private static final Logger LOG = Logger.getLogger(ApproveApi.class.getName());

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, upstream JSON fields that have no matching DTO property
     * are ignored instead of making readValue throw.
     */
    private final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Supplies the model contexts for getInitData and approveModel; approveModel also asks it to
     * remove a context once an update has been sent.
     */
    @EJB
    private CachedRestBean cachedRestBean;

    @GET
    @Path("models")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get data for all the models the user has to review or approve")
    public Response getModelList(@Context ContainerRequestContext containerRequestContext,
                                 @Parameter(name = "serverId", schema = @Schema(type = "string"), description = "UUID of the server", example = "faa2af79-8eba-4b96-964f-23e2bd56330d")
                                 @PathParam("serverId") String serverId) {

        // The upstream base URL and the Authorization value both come from properties of the
        // incoming request context, so the caller's own credentials are forwarded; the
        // excludeLocked=true flag is passed on as a query parameter.
        String serverUrl = containerRequestContext.getProperty("serverUrl") + "/MTServer-WEB/ws/api/v1/users/me/workflow"
                + "?excludeLocked=true";

        ModelListDto modelListDto = null;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(serverUrl))
                    .header("Content-Type", MediaType.APPLICATION_JSON)
                    .headers("Authorization", (String) containerRequestContext.getProperty("authHeader"))
                    .build();
            // A new HttpClient is built for each call, and send blocks until the whole response
            // body has been read as a String.
            HttpResponse<String> response = HttpClient.newBuilder().build().send(request,
                    HttpResponse.BodyHandlers.ofString());

            // An error status from MT Server, such as for an expired ticket, is passed on unchanged.
            if (response.statusCode() != Response.Status.OK.getStatusCode()) {
                // Only the status code is copied; the upstream body is not forwarded to the
                // caller.
                return Response.status(response.statusCode()).build();
            }
            // The body is expected to map repository ids to snapshot ids to approver and reviewer
            // model-id lists, which the loops below walk in that order.
            modelListDto = OBJECT_MAPPER.readValue(response.body(), ModelListDto.class);
        } catch (URISyntaxException | InterruptedException | IOException e) {
            LOG.log(Level.SEVERE, "Failed to fetch model id list from MT Server", e);

            // Any failure to build the URI, send, or parse the body ends the call with a bare 500
            // and nothing is returned for the repositories.
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        List<ModelListItemDto> result = new ArrayList<>();

        // One RestService is created per call and reused for every repository and snapshot below.
        RestService service = RestServiceHelper.createRest(containerRequestContext);
        RepositoryEndpoint repositoryEndpoint = service.getRepositoryEndpoint();

        for (Map.Entry<Long, RepositoryModelsDto> repositoryEntry : modelListDto.getRepos().entrySet()) {
            Long repositoryId = repositoryEntry.getKey();

            // The repository is fetched once, and its name is shared by every item produced for
            // it.
            JsonData repository = repositoryEndpoint.getRepository(repositoryId);
            String repositoryName = repository.getString("name");

            for (Map.Entry<Long, SnapshotModelsDto> snapshotEntry : repositoryEntry.getValue().getSnapshots().entrySet()) {
                Long snapshotId = snapshotEntry.getKey();

                // The set merges both role lists so each model is loaded and listed at most once;
                // approver {4,7} and reviewer {7,9} give {4,7,9}.
                Set<Long> modelIds = Stream.concat(
                        snapshotEntry.getValue().getApprover().stream(),
                        snapshotEntry.getValue().getReviewer().stream())
                        .collect(Collectors.toSet());

                // One context per snapshot loads just these model ids, with model and language
                // data and the revision-log and workflow-role expansions; the last two sets are
                // passed empty.
                RestContext ctx = service.createContext(repositoryId, modelIds, Set.of(RestContext.DataType.MODEL, RestContext.DataType.LANGUAGE),
                        Set.of(RestModel.ModelExpansions.REVISION_LOG, RestModel.ModelExpansions.WORKFLOW_ROLES), Set.of(), Set.of());
                // load runs once per snapshot, before any ctx.model or ctx.languages lookup below.
                ctx.load(null);

                for (Long modelId : modelIds) {
                    // An id the loaded context does not return yields null and is skipped without
                    // logging.
                    RestModel model = ctx.model(modelId);

                    if (model != null) {
                        // A model is listed only when the role that put it in the list matches its
                        // state: reviewer with UNDER_REVIEW, or approver with UNDER_APPROVAL.
                        // Model 7 that is only a reviewer but is UNDER_APPROVAL is dropped; in
                        // both lists, either state qualifies. The non-empty revision log check
                        // also keeps the max().get() below from throwing NoSuchElementException.
                        if ((snapshotEntry.getValue().getReviewer().contains(modelId) && ("UNDER_REVIEW").equals(model.getWorkflowState()) ||
                                (snapshotEntry.getValue().getApprover().contains(modelId) && ("UNDER_APPROVAL").equals(model.getWorkflowState())))
                                && !model.getRevisionLog().isEmpty()) {

                            // Each listed model carries its server, repository and snapshot ids, a
                            // title map built from the context's languages, and the sender name.
                            // Unlike Collectors.toMap, the three-argument collect used for the
                            // title map accepts null values.
                            ModelListItemDto modelListItemDto = new ModelListItemDto();
                            modelListItemDto.setModelId(modelId);
                            modelListItemDto.setRepositoryId(repositoryId);
                            modelListItemDto.setServer(serverId);
                            modelListItemDto.setSnapshot(snapshotId);

                            // Titles are keyed by combined ISO code, such as en_GB. A language
                            // the model has no title in maps to null.
                            modelListItemDto.setTitle(ctx.languages().stream().collect(HashMap::new,
                                    (titles, restLanguage) -> titles.put(restLanguage.getLocale().getCombinedISOCode(),
                                    model.getTitle(restLanguage.getLocale())), HashMap::putAll));

                            // The repository name comes from the repository lookup at the top of
                            // the outer loop, not from the model.
                            modelListItemDto.setRepository(repositoryName);
                            // The sender is the user of the most recent revision log entry
                            modelListItemDto.setSent(model.getRevisionLog().stream()
                                    .max(Comparator.comparing(RestRevisionEntry::getTime)).get().getUser().getFullName());

                            // Items are appended in iteration order of the response maps and the
                            // id set, so the list order is not sorted.
                            result.add(modelListItemDto);
                        }
                    }
                }
            }
        }

        // When no model qualifies, the reply is still 200 with an empty JSON array.
        return Response.status(Response.Status.OK).entity(result).build();
    }

    @GET
    @Path("repo/{repoId}/snapshot/{snapshotId}/model/{modelId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(summary = "Get model data for initial view", responses = {
            @ApiResponse(content = @Content(
                    schema = @Schema(implementation = ModelInitDataDto.class),
                    examples = @ExampleObject(
                            """
                            {
                                "approvers": [
                                    {
                                        "firstName": "Nikola",
                                        "fullName": "Nikola Tesla",
                                        "lastName": "Tesla",
                                        "username": "64c4b141-643b-11ca-8399-000a3aace262"
                                    }
                                ],
                                "reviewers": [
                                    {
                                        "firstName": "Thomas",
                                        "fullName": "Thomas Edison",
                                        "lastName": "Edison",
                                        "username": "7d528be8-6548-4db8-ab1c-a93e6b25ad07"
                                    }
                                ],
                                "revision": 6,
                                "revisionLog": [
                                    {
                                        "message": "Creting new version",
                                        "time": "2021-08-18T05:05:36.857Z[UTC]",
                                        "type": "newVersion",
                                        "user": {
                                            "firstName": "Charles",
                                            "fullName": "Charles Darwin",
                                            "lastName": "Darwin",
                                            "username": "64f21cf8-643b-11ea-8499-000d3bace262"
                                        }
                                    },
                                    {
                                        "message": "Please approve.",
                                        "time": "2021-08-18T05:05:45.7Z[UTC]",
                                        "type": "workflowStateChanged",
                                        "user": {
                                            "firstName": "Charles",
                                            "fullName": "Charles Darwin",
                                            "lastName": "Darwin",
                                            "username": "64f21cf8-643b-11ea-8499-000d3bace262"
                                        }
                                    }
                                ],
                                "title": {
                                    "en_GB": "Start model",
                                    "sv_SE": "Start model"
                                },
                                "workflowState": "UNDER_APPROVAL"
                            }"""
                    )
            )),
            @ApiResponse(responseCode = "401", description = "Failed to verify the server ticket"),
            @ApiResponse(responseCode = "404", description = "Could not find model with given id, or user does not have permissions to view it")

    })
    public Response getInitData(@Context ContainerRequestContext containerRequestContext,
                                @Parameter(name = "serverId", schema = @Schema(type = "string"), description = "UUID of the server", example = "faa2af79-8eba-4b96-964f-23e2bd56330d")
                                @PathParam("serverId") String serverId,
                                @Parameter(name = "repId", schema = @Schema(type = "integer", format = "int64"), description = "ID of the repository", example = "3")
                                @PathParam("repoId") long repoId,
                                @Parameter(name = "modelId", schema = @Schema(type = "integer", format = "int64"), description = "ID of the model", example = "4")
                                @PathParam("modelId") long modelId) {

        // The snapshotId path segment is not bound here, so the context depends only on the
        // request, the repository id and the model id.
        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);

        final RestModel model = context.model(modelId);
        // A null model, whether it is missing or not visible to the caller, is reported as 404.
        if (model == null) {
            LOG.warning("Model with id=" + modelId + " could not be found using MTServer's REST API");
            // The reason phrase is set to "Model not found"; no entity body is sent.
            return Response.status(Response.Status.NOT_FOUND.getStatusCode(), "Model not found").build();
        }

        // The DTO is built from the model and the context's languages, giving a shape like the
        // example in the operation annotation.
        return Response.ok(new ModelInitDataDto(model, context.languages())).build();
    }

    @PUT
    @Path("repo/{repoId}/snapshot/{snapshotId}/model/{modelId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Approve or reject model", responses = {
            @ApiResponse(responseCode = "200", description = "Successfully updated the workflow status of the model"),
            @ApiResponse(responseCode = "401", description = "Failed to verify the server ticket")
    })
    public Response approveModel(@Context ContainerRequestContext containerRequestContext,
                          @Parameter(name = "serverId", schema = @Schema(type = "string"), description = "UUID of the server", example = "faa2af79-8eba-4b96-964f-23e2bd56330d")
                          @PathParam("serverId") String serverId,
                          @Parameter(name = "repId", schema = @Schema(type = "integer", format = "int64"), description = "ID of the repository", example = "3")
                          @PathParam("repoId") long repoId,
                          @Parameter(name = "snapshotId", schema = @Schema(type = "integer", format = "int64"), description = "ID of the active snapshot", example = "3")
                          @PathParam("snapshotId") String snapshotId,
                          @Parameter(name = "modelId", schema = @Schema(type = "integer", format = "int64"), description = "ID of the model", example = "4")
                          @PathParam("modelId") long modelId,
                          ApproveDto approveDto) {

        // This is the same context lookup as in getInitData; the state transition below is decided
        // from the model's current workflow state.
        RestContext context = cachedRestBean.getContext(containerRequestContext, repoId, modelId);
        RestModel model = context.model(modelId);
        if (model == null) {
            LOG.warning("Model with id=" + modelId + " could not be found using MTServer's REST API");
            return Response.status(Response.Status.NOT_FOUND.getStatusCode(), "Model not found").build();
        }

        String newState;
        // The transition table has these rows: UNDER_REVIEW with APPROVE gives APPROVED or
        // UNDER_APPROVAL. UNDER_REVIEW with REJECT gives UNDER_REVISION. UNDER_APPROVAL with
        // APPROVE gives APPROVED. UNDER_APPROVAL with REJECT gives UNDER_REVISION. Any other state
        // or action is answered with 400 before any upstream call is made.
        if ("UNDER_REVIEW".equals(model.getWorkflowState())) {
            if (ApproveDto.Action.APPROVE.equals(approveDto.getAction())) {
                // A reviewer's approval goes straight to APPROVED if there are no approvers or the reviewer is one of them
                String userUUID = (String) containerRequestContext.getProperty("userUUID");
                // The caller is matched by comparing each approver's username with the userUUID
                // property of the request. Example: approvers [u1] and caller u2 give
                // UNDER_APPROVAL, while caller u1 or no approvers give APPROVED.
                newState = (model.getApprovers().isEmpty() || model.getApprovers().stream().anyMatch(restUser ->
                        (restUser.getUsername().equals(userUUID)))) ? "APPROVED" : "UNDER_APPROVAL";
            } else if (ApproveDto.Action.REJECT.equals(approveDto.getAction())) {
                newState = "UNDER_REVISION";
            } else {
                // Reached when the action is neither APPROVE nor REJECT, including a null action;
                // the equals calls on the constants do not throw for null.
                LOG.log(Level.WARNING, "Cannot approve/reject model. Requested action must be APPROVE or REJECT. Requested action : " + approveDto.getAction());
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } else if ("UNDER_APPROVAL".equals(model.getWorkflowState())) {
            if (ApproveDto.Action.APPROVE.equals(approveDto.getAction())) {
                newState = "APPROVED";
            } else if (ApproveDto.Action.REJECT.equals(approveDto.getAction())) {
                newState = "UNDER_REVISION";
            } else {
                LOG.log(Level.WARNING, "Cannot approve/reject model. Requested action must be APPROVE or REJECT. Requested action : " + approveDto.getAction());
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        } else {
            // For example, a model already APPROVED or UNDER_REVISION cannot be approved or
            // rejected again through this call.
            LOG.log(Level.WARNING, "Cannot approve/reject model. Workflow state of the model is : " +
                    model.getWorkflowState());
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try {
            // The update goes to the model's workflow-state resource on the same upstream base URL
            // that getModelList uses.
            String serverUrl = containerRequestContext.getProperty("serverUrl") +
                    "/MTServer-WEB/ws/api/v1/repositories/" + repoId + "/models/" + modelId + "/workflow-state";

            // The body identifies the model by id and repository, names the target state, and
            // carries the caller's message and notify flag.
            ObjectNode requestBody = OBJECT_MAPPER.createObjectNode();
            requestBody.put("id", modelId);
            requestBody.put("repositoryID", repoId);
            // Timestamps are written in ISO-8601 with offset, so the model and each of its objects
            // send their last-modified time as loaded into the context.
            requestBody.put("lastModified", model.getLastModified().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            requestBody.put("workflowState", newState);
            requestBody.put("message", approveDto.getMessage());

            // The nested map has one entry per object of the model, keyed by the object id as a
            // string; a model with no objects sends an empty object.
            ObjectNode objectIDsToLastModified = requestBody.putObject("objectIDsToLastModified");
            model.getObjects().forEach(restObject -> objectIDsToLastModified.put(String.valueOf(restObject.getId()),
                    restObject.getLastModified().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
            requestBody.put("notify", approveDto.isNotify());

            // The same Authorization header as the incoming request is sent along with the
            // serialized JSON body.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI(serverUrl))
                    .method("PUT", HttpRequest.BodyPublishers.ofString(OBJECT_MAPPER.writeValueAsString(requestBody)))
                    .header("Content-Type", MediaType.APPLICATION_JSON)
                    .headers("Authorization", (String) containerRequestContext.getProperty("authHeader"))
                    .build();

            HttpResponse<String> response = HttpClient.newBuilder().build().send(request,
                    HttpResponse.BodyHandlers.ofString());

            // The cached context is removed once the upstream call returns, whatever its status;
            // if send throws, this line is skipped.
            cachedRestBean.removeContext(containerRequestContext, repoId, modelId);
            // The upstream status is passed back as it is, so a rejected update reaches the caller
            // with the upstream code and no body.
            return Response.status(response.statusCode()).build();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to approve model", ex);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
