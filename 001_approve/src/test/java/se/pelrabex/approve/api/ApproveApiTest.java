/*
 * Calls ApproveApi methods directly. Before each test it builds a new ApproveApi with its own
 * CachedRestBean and starts a fresh MTServerStub, so a workflow change made in one test cannot
 * reach another. Requests are the mocked contexts from MTServer.request, which carry the
 * properties the token filter would set. The tests approve or reject models 10, 11 and 12 as BO
 * and as the second user, then read the resulting workflow state back through getInitData.
 */
package se.pelrabex.approve.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.pelrabex.approve.MTServer;
import se.pelrabex.approve.bean.CachedRestBean;
import se.pelrabex.approve.bean.spriteIcons.SpriteIconsBean;
import se.pelrabex.approve.dto.ApproveDto;
import se.pelrabex.approve.dto.ApproveDto.Action;
import se.pelrabex.approve.dto.ModelInitDataDto;
import se.pelrabex.approve.dto.ModelListItemDto;
import se.pelrabex.approve.dto.PagesModelJSDto;
import se.pelrabex.mt.rest.RestContext;
import se.pelrabex.stubs.mt.MTServerStub;

/** The workflow transitions of ApproveApi, each against a fresh MT Server stand-in. */
class ApproveApiTest {

    private MTServerStub server;
    private ApproveApi api;

    @BeforeEach
    void start() throws Exception {
        server = MTServer.start("8.4.1");
        api = new ApproveApi();
        // The test creates ApproveApi with new, so the private cachedRestBean field is filled in
        // by reflection.
        Field bean = ApproveApi.class.getDeclaredField("cachedRestBean");
        bean.setAccessible(true);
        bean.set(api, new CachedRestBean());
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Sends the action with the message "done" to server s1, repository 3 and snapshot 5, and
     * returns only the HTTP status.
     */
    private int put(String user, long modelId, Action action) {
        ApproveDto dto = new ApproveDto();
        dto.setAction(action);
        dto.setMessage("done");
        return api.approveModel(MTServer.request(server, user), "s1", 3, "5", modelId, dto).getStatus();
    }

    /** The state as the user sees it; each user's token has its own cached context. */
    private String state(String user, long modelId) {
        ContainerRequestContext request = MTServer.request(server, user);
        // getInitData returns a Response; its entity is cast to ModelInitDataDto to read the
        // state.
        return ((ModelInitDataDto) api.getInitData(request, "s1", 3, modelId).getEntity()).getWorkflowState();
    }

    @Test
    void reviewApprovalGoesToTheApproversUnlessTheReviewerIsOne() {
        // BO's approval moves model 10 only as far as UNDER_APPROVAL. The second user's approval
        // then makes it APPROVED, and after that a further approval is refused with 400.
        assertEquals(200, put(MTServer.BO, 10, Action.APPROVE));
        assertEquals("UNDER_APPROVAL", state(MTServer.BO, 10));
        assertEquals(200, put(MTServer.CECILIA, 10, Action.APPROVE));
        assertEquals("APPROVED", state(MTServer.CECILIA, 10));
        assertEquals(400, put(MTServer.CECILIA, 10, Action.APPROVE));
    }

    @Test
    void approverOfAReviewedModelApprovesItAtOnce() {
        // Without BO's step first, the second user's single approval already gives APPROVED.
        assertEquals(200, put(MTServer.CECILIA, 10, Action.APPROVE));
        assertEquals("APPROVED", state(MTServer.CECILIA, 10));
    }

    @Test
    void rejectionsSendTheModelBackForRevision() {
        // A rejection leads to UNDER_REVISION both from UNDER_APPROVAL (model 11) and from model
        // 10's starting state.
        assertEquals(200, put(MTServer.BO, 11, Action.REJECT));
        assertEquals("UNDER_REVISION", state(MTServer.BO, 11));
        assertEquals(200, put(MTServer.BO, 10, Action.REJECT));
        assertEquals("UNDER_REVISION", state(MTServer.BO, 10));
    }

    @Test
    void badActionsStatesAndModelsAreRefused() {
        // A null action is refused for both models, model 12 refuses an approval, and an unknown
        // model gives 404. None of these calls changes model 11, so its later approval still
        // succeeds.
        assertEquals(400, put(MTServer.BO, 10, null));
        assertEquals(400, put(MTServer.BO, 11, null));
        assertEquals(400, put(MTServer.BO, 12, Action.APPROVE));
        assertEquals(404, put(MTServer.BO, 99, Action.APPROVE));
        assertEquals(200, put(MTServer.BO, 11, Action.APPROVE));
        assertEquals("APPROVED", state(MTServer.BO, 11));
    }

    @Test
    void modelListPassesOnARefusedTicket() {
        ContainerRequestContext request = MTServer.request(server, MTServer.BO);
        // A token that names no user, which the MT Server refuses
        when(request.getProperty("authHeader")).thenReturn("Bearer e30.e30.");
        // The 401 from the MT Server is passed through as the status of the response.
        assertEquals(401, api.getModelList(request, "s1").getStatus());
    }

    @Test
    void modelsAndObjectsWithoutATitleInALanguageAreStillShown() throws Exception {
        // Removes the sv_SE titles from the first model and from all objects in a copy of the
        // data, and serves that copy from a second stub that try-with-resources closes.
        JsonNode data = MTServer.data();
        ((ObjectNode) data.at("/repositories/0/models/0/titles")).remove("sv_SE");
        for (JsonNode object : data.at("/repositories/0/objects")) {
            ((ObjectNode) object.path("titles")).remove("sv_SE");
        }
        try (MTServerStub untitled = new MTServerStub(0, data, "8.4.1")) {
            ContainerRequestContext request = MTServer.request(untitled, MTServer.BO);
            @SuppressWarnings("unchecked")
            List<ModelListItemDto> list = (List<ModelListItemDto>) api.getModelList(request, "s1").getEntity();
            ModelListItemDto intake = list.stream().filter(item -> item.getModelId() == 10).findFirst().orElseThrow();
            assertEquals("Goods intake", intake.getTitle().get("en_GB"));
            assertNull(intake.getTitle().get("sv_SE"));

            // Builds PagesModelJSDto directly from a context loaded for repository 3 and model 10,
            // to show that objects without an sv_SE title are still included.
            RestContext context = new CachedRestBean().getContext(request, 3, 10);
            PagesModelJSDto model = new PagesModelJSDto(context.model(10), context, new SpriteIconsBean(), request, 3);
            assertNull(model.getTitles().get("sv_SE"));
            assertEquals(3, model.getObjects().size());
        }
    }
}
