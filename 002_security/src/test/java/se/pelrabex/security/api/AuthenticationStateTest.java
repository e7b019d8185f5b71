/*
 * Walks an AuthenticationState through a two-step login, from the first step past the last step to
 * an authenticated session. It also covers group and client-property edits and a round trip
 * through the JSON form. The states come from chained calls, and each call returns the state that
 * the next call works on.
 */
package se.pelrabex.security.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.security.api.AuthenticationState.AuthenticationStep;

class AuthenticationStateTest {

    @Test
    void stepsLeadToAuthenticated() {
        AuthenticationState state = AuthenticationState.initialState("id-1", "alice",
                List.of(AuthenticationStep.create("password", "/pw"), AuthenticationStep.create("otp", "/otp")));
        assertTrue(state.isStep("password"));
        // Authentication is refused with IllegalArgumentException while steps remain.
        assertThrows(IllegalArgumentException.class, () -> state.authenticated("s"));

        // next moves to the second step, and the challenge is attached to that step, not to the
        // step that was left.
        AuthenticationState challenged = state.next().challengeCurrentStep("ABC123");
        assertEquals("ABC123", challenged.getCurrentStep().orElseThrow().getActualChallenge().orElseThrow());
        assertEquals("/otp", challenged.getCurrentStep().orElseThrow().getPath());

        // The second next moves past the final step, so no current step remains.
        AuthenticationState last = challenged.next();
        assertFalse(last.hasNext());
        assertFalse(last.isAuthenticated());
        assertThrows(NoSuchElementException.class, last::next);
        // Past the final step there is no step to challenge, so this throws NoSuchElementException
        // just as next does.
        assertThrows(NoSuchElementException.class, () -> last.challengeCurrentStep("x"));

        // Once every step is passed, authenticated is allowed and records the session identifier.
        AuthenticationState done = last.authenticated("session-1");
        assertTrue(done.isAuthenticated());
        assertEquals("session-1", done.getSession().orElseThrow());
    }

    @Test
    void groupsAndClientPropertiesAndJson() {
        // user is added and then revoked, and ip is added and then removed. Only admin and device
        // should remain.
        AuthenticationState state = AuthenticationState.initialState("id-1", "alice", List.of(AuthenticationStep.create("otp", "/otp")))
                .addGroup("admin").addGroup("user").revokeGroup("user")
                .addClientProperty("device", "phone").addClientProperty("ip", "x").removeClientProperty("ip");
        assertEquals(Set.of("admin"), state.getGroups());
        assertEquals(Set.of(), state.revokeAll().getGroups());
        assertEquals("phone", state.getClientProperty("device"));
        assertNull(state.getClientProperty("ip"));

        // Client properties and steps survive the JSON round trip. Groups come back empty, so
        // groups are not part of the JSON form.
        AuthenticationState read = AuthenticationState.parse(state.toJSONString());
        assertEquals("phone", read.getClientProperty("device"));
        assertEquals(state.getAuthenticationSteps(), read.getAuthenticationSteps());
        assertEquals(Set.of(), read.getGroups());
        // Malformed JSON gives null instead of an exception.
        assertNull(AuthenticationState.parse("{"));
    }
}
