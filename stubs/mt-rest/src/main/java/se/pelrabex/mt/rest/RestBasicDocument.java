/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import java.util.Map;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;

/** A document; two are equal when their ids are. */
public interface RestBasicDocument extends RestData {
    RestDocumentID getId();

    /** "MANAGED" for a document whose content the MT Server holds as rich text. */
    String getContentType();

    String getIcon();

    boolean showInPanel();

    Map<RestLocale, String> getTitles();

    String getTitle(RestLocale locale);

    /** The content per combined ISO code, such as en_GB. */
    JsonData getContents();

    String getPrefix();
}
