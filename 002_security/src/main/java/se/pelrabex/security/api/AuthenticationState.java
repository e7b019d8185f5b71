/*
 * Records a user's progress through an ordered list of login steps, together with a session,
 * groups and client properties, and converts it to and from JSON with Jackson. The head of the
 * step list is the current step. next() drops it, challengeCurrentStep() replaces it with a copy
 * that carries a challenge, and authenticated() sets the session once the list is empty. Each
 * change returns a new instance through the private constructor, which checks for nulls and copies
 * the collections into immutable ones. Groups are never written to JSON, so a parsed state starts
 * with none.
 */
package se.pelrabex.security.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * hasNext() and next() step through successor states, each with one step fewer, rather than
 * through elements of this state.
 */
public final class AuthenticationState implements Iterator<AuthenticationState> {
    private final String session;
    private final String userId;
    private final String loginName;
    /**
     * Left out of JSON; the JSON creator passes in an empty set instead.
     */
    @JsonIgnore
    private final Set<String> groups;
    /**
     * Steps still to be done, in order; element 0 is the current step.
     */
    private final List<AuthenticationStep> authenticationSteps;
    /**
     * Free key-value pairs written to JSON through the private getter; equals and hashCode ignore
     * them.
     */
    private final Map<String, String> clientProperties;

    /**
     * One step of the login flow: an identifier, a path and an optional challenge. Jackson reads
     * it through the private creator and writes the challenge through the private getter.
     */
    public static final class AuthenticationStep {
        private final String stepIdentifier;
        private final String actualChallenge;
        private final String path;

        /**
         * New steps have no challenge; challengeCurrentStep() adds one later.
         */
        public static AuthenticationStep create(String stepIdentifier, String path) {
            return new AuthenticationStep(stepIdentifier, null, path);
        }

        /**
         * Identifier and path are required, so a JSON step without either one fails, and parse()
         * turns that failure into null.
         */
        @JsonCreator
        private AuthenticationStep(@JsonProperty("stepIdentifier") String stepIdentifier, @JsonProperty("actualChallenge") String actualChallenge, @JsonProperty("path") String path) {
            Objects.requireNonNull(stepIdentifier);
            Objects.requireNonNull(path);
            this.stepIdentifier = stepIdentifier;
            this.actualChallenge = actualChallenge;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getStepIdentifier() {
            return stepIdentifier;
        }

        public boolean hasChallenge() {
            return this.actualChallenge != null;
        }

        /**
         * Ignored by JSON, so the Optional wrapper is not serialized; the raw value is written by
         * actualChallenge() below.
         */
        @JsonIgnore
        public Optional<String> getActualChallenge() {
            return Optional.ofNullable(actualChallenge);
        }

        @JsonGetter("actualChallenge")
        private String actualChallenge() {
            return actualChallenge;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AuthenticationStep that = (AuthenticationStep) o;

            return stepIdentifier.equals(that.stepIdentifier) && path.equals(that.path) && Objects.equals(actualChallenge, that.actualChallenge);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal steps get equal hashes.
            int result = stepIdentifier.hashCode() + 23 * path.hashCode();
            result = 31 * result + (actualChallenge != null ? actualChallenge.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Only the identifier is shown, so the state's toString lists its steps by identifier.
            return stepIdentifier;
        }
    }

    public static AuthenticationState initialState(String userId, String loginName, List<AuthenticationStep> authenticationSteps) {
        return initialState(userId, loginName, null, authenticationSteps);
    }

    /**
     * At least one step is required, so a fresh state is never authenticated even when a session
     * is given. Groups start empty and there are no client properties.
     */
    public static AuthenticationState initialState(String userId, String loginName, String session, List<AuthenticationStep> authenticationSteps) {
        Objects.requireNonNull(userId);
        Objects.requireNonNull(loginName);
        Objects.requireNonNull(authenticationSteps);
        if (authenticationSteps.isEmpty()) {
            throw new IllegalArgumentException("Authentication steps cannot be empty.");
        }
        return new AuthenticationState(session, userId, loginName, new HashSet<>(), authenticationSteps, Map.of());
    }

    public String getUserId() {
        return userId;
    }

    public String getLoginName() {
        return loginName;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public List<AuthenticationStep> getAuthenticationSteps() {
        return authenticationSteps;
    }

    @JsonIgnore
    public Optional<AuthenticationStep> getCurrentStep() {
        if (authenticationSteps.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(authenticationSteps.get(0));
    }

    @JsonIgnore
    public boolean isAuthenticated() {
        // Needs both a session and no remaining steps. After the last next() the list is empty,
        // but the state stays unauthenticated until authenticated(session) supplies a non-null
        // session.
        return session != null && authenticationSteps.isEmpty();
    }

    @JsonIgnore
    public boolean isStep(String stepName) {
        // False when no steps remain; a null stepName also gives false because equals is called on
        // the stored identifier.
        return getCurrentStep().map(step -> step.getStepIdentifier().equals(stepName)).orElse(false);
    }

    @JsonIgnore
    public Optional<String> getSession() {
        return Optional.ofNullable(session);
    }

    @JsonGetter("session")
    private String session() {
        return session;
    }

    @JsonGetter("clientProperties")
    private Map<String, String> clientProperties() {
        return this.clientProperties;
    }

    /**
     * Works on a copy; adding an existing group changes nothing, and a null group makes the
     * constructor throw IllegalArgumentException.
     */
    public AuthenticationState addGroup(String group) {
        Set<String> groups = new HashSet<>(this.groups);
        groups.add(group);
        return new AuthenticationState(session, userId, loginName, groups, authenticationSteps, clientProperties);
    }

    public AuthenticationState revokeGroup(String group) {
        Set<String> groups = new HashSet<>(this.groups);
        groups.remove(group);
        return new AuthenticationState(session, userId, loginName, groups, authenticationSteps, clientProperties);
    }

    public AuthenticationState revokeAll() {
        Set<String> groups = new HashSet<>();
        return new AuthenticationState(session, userId, loginName, groups, authenticationSteps, clientProperties);
    }

    /**
     * Replaces the head with a step that has the same identifier and path plus the new challenge,
     * overwriting any earlier challenge. Throws NoSuchElementException when no steps remain.
     */
    public AuthenticationState challengeCurrentStep(String challenge) {
        return getCurrentStep().map(step -> {
            List<AuthenticationStep> newSteps = new ArrayList<>(authenticationSteps);
            newSteps.set(0, new AuthenticationStep(step.stepIdentifier, challenge, step.path));
            return new AuthenticationState(session, userId, loginName, groups, newSteps, clientProperties);
        }).orElseThrow(() -> new NoSuchElementException("Trying to set the challenge of the current step on a state that has no current step."));
    }

    @Override
    public AuthenticationState next() {
        List<AuthenticationStep> stepsLeft = new ArrayList<>(authenticationSteps);
        if (!stepsLeft.isEmpty()) {
            stepsLeft.remove(0);
            return new AuthenticationState(session, userId, loginName, groups, stepsLeft, clientProperties);
        }
        if (isAuthenticated()) {
            throw new NoSuchElementException("Next called on a state that is authenticated, no more steps available.");
        } else {
            throw new NoSuchElementException("Next called on an unauthenticated state with no more steps available, expected call to authenticate.");
        }
    }

    @Override
    public boolean hasNext() {
        return !authenticationSteps.isEmpty();
    }

    /**
     * Allowed only once every step has been consumed. Passing a null session gives a state that is
     * still unauthenticated.
     */
    public AuthenticationState authenticated(String session) {
        if (!authenticationSteps.isEmpty()) {
            throw new IllegalArgumentException("Cannot authenticate this state because it still has more steps to be performed: " + authenticationSteps);
        }
        return new AuthenticationState(session, userId, loginName, groups, Collections.emptyList(), clientProperties);
    }

    /**
     * Appends at the end, so the new step becomes current only after all earlier steps are done. A
     * null step makes the constructor throw.
     */
    public AuthenticationState addStep(AuthenticationStep step) {
        List<AuthenticationStep> newSteps = new ArrayList<>(authenticationSteps);
        newSteps.add(step);
        return new AuthenticationState(session, userId, loginName, getGroups(), newSteps, clientProperties);
    }

    /**
     * An existing key gets its value replaced. Map.copyOf in the constructor rejects null keys and
     * values, hence the checks here.
     */
    public AuthenticationState addClientProperty(String property, String value) {
        Objects.requireNonNull(property);
        Objects.requireNonNull(value);
        Map<String, String> newClientProperties = new HashMap<>(clientProperties);
        newClientProperties.put(property, value);
        return new AuthenticationState(session, userId, loginName, getGroups(), authenticationSteps, newClientProperties);
    }

    public AuthenticationState removeClientProperty(String property) {
        Objects.requireNonNull(property);
        Map<String, String> newClientProperties = new HashMap<>(clientProperties);
        newClientProperties.remove(property);
        return new AuthenticationState(session, userId, loginName, getGroups(), authenticationSteps, newClientProperties);
    }

    public String getClientProperty(String property) {
        Objects.requireNonNull(property);
        return clientProperties.get(property);
    }

    @Override
    public String toString() {
        return "AuthenticationState{" +
                "session=" + session +
                ", userId='" + userId + '\'' +
                ", loginName='" + loginName + '\'' +
                ", groups=" + groups +
                ", authenticationChain=" + authenticationSteps +
                ", clientProperties=" + clientProperties +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthenticationState that = (AuthenticationState) o;

        // Client properties are not compared, so states that differ only in those are equal.
        return Objects.equals(session, that.session) && userId.equals(that.userId) && loginName.equals(that.loginName) && groups.equals(that.groups) && authenticationSteps.equals(that.authenticationSteps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(session, userId, loginName, groups, authenticationSteps);
    }

    /**
     * The group set is not written, so parse(toJSONString()) gives back a state with no groups.
     */
    public String toJSONString() {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Any exception, including null input or JSON missing userId or loginName, is logged at SEVERE
     * and turned into a null return instead of being thrown.
     */
    public static AuthenticationState parse(String value) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readValue(value, AuthenticationState.class);
        } catch (Exception ex) {
            Logger.getLogger(AuthenticationState.class.getName()).log(Level.SEVERE, "", ex);
            return null;
        }
    }

    /**
     * Rejects null required values and null elements, then copies into immutable collections so
     * later changes to the passed collections cannot leak in. session is the only field that may
     * be null.
     */
    private AuthenticationState(String session, String userId, String loginName, Set<String> groups, List<AuthenticationStep> authenticationSteps, Map<String, String> clientProperties) {
        Objects.requireNonNull(userId);
        Objects.requireNonNull(loginName);
        Objects.requireNonNull(groups);
        Objects.requireNonNull(authenticationSteps);
        Objects.requireNonNull(clientProperties);
        if (authenticationSteps.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Steps cannot be null");
        }
        if (groups.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Groups cannot be null");
        }

        this.session = session;
        this.userId = userId;
        this.loginName = loginName;
        this.groups = Set.copyOf(groups);
        this.authenticationSteps = List.copyOf(authenticationSteps);
        this.clientProperties = Map.copyOf(clientProperties);
    }

    /**
     * Adds an empty group set. A JSON document without authenticationSteps or clientProperties
     * arrives as null here and fails the null checks.
     */
    @JsonCreator
    private AuthenticationState(@JsonProperty("session") String session, @JsonProperty("userId") String userId, @JsonProperty("loginName") String loginName, @JsonProperty("authenticationSteps") List<AuthenticationStep> authenticationSteps, @JsonProperty("clientProperties") Map<String, String> clientProperties) {
        this(session, userId, loginName, new HashSet<>(), authenticationSteps, clientProperties);
    }
}
