/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import java.util.Optional;

public interface RestAttributeEnabled {
    /** The attribute's value in the given language, empty when it has none. */
    Optional<String> getAttributeStringValue(RestAttribute attribute, RestLocale locale);
}
