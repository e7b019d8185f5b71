/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

/** A user; written to JSON as firstName, fullName, lastName and username. */
public class RestUser {
    private final String username;
    private final String firstName;
    private final String lastName;

    RestUser(JsonNode json) {
        username = json.path("username").asText();
        firstName = json.path("firstName").asText();
        lastName = json.path("lastName").asText();
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return firstName + " " + lastName;
    }
}
