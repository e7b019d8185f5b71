/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

public class RestGroup {
    private final String name;

    RestGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
