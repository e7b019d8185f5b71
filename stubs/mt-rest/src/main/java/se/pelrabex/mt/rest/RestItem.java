/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** What models and objects have in common: identity, titles, ownership, documents and attributes. */
abstract class RestItem implements RestData {
    final JsonNode json;
    final RestContext context;

    RestItem(JsonNode json, RestContext context) {
        this.json = json;
        this.context = context;
    }

    public long getId() {
        return json.path("id").asLong();
    }

    public String getUUID() {
        return json.path("uuid").textValue();
    }

    public String getWebId() {
        return json.path("webId").textValue();
    }

    public String getPrefix() {
        return json.path("prefix").textValue();
    }

    public String getTitle(RestLocale locale) {
        return json.path("titles").path(locale.getCombinedISOCode()).textValue();
    }

    public RestUser getOwner() {
        return context.user(json.path("owner").asText());
    }

    public RestUser getLastModifiedBy() {
        return context.user(json.path("lastModifiedBy").asText());
    }

    public RestGroup getGroup() {
        return json.hasNonNull("group") ? new RestGroup(json.get("group").asText()) : null;
    }

    public ZonedDateTime getCreated() {
        return ZonedDateTime.parse(json.path("created").asText());
    }

    public ZonedDateTime getLastModified() {
        return ZonedDateTime.parse(json.path("lastModified").asText());
    }

    public List<RestBasicDocument> getDocuments() {
        List<RestBasicDocument> documents = new ArrayList<>();
        for (JsonNode uuid : json.path("documents")) {
            RestBasicDocument document = context.document(uuid.asText());
            if (document != null) {
                documents.add(document);
            }
        }
        return documents;
    }

    public List<RestAttribute> getAttributes() {
        List<RestAttribute> attributes = new ArrayList<>();
        json.path("attributes").forEach(attribute -> attributes.add(new RestAttribute(attribute)));
        return attributes;
    }

    /** The attribute's value in the given language, empty when it has none. */
    public Optional<String> getAttributeStringValue(RestAttribute attribute, RestLocale locale) {
        for (JsonNode value : json.path("attributes")) {
            if (attribute.getUUID().equals(value.path("uuid").asText())) {
                return Optional.ofNullable(value.path("values").path(locale.getCombinedISOCode()).textValue());
            }
        }
        return Optional.empty();
    }

    List<RestUser> users(String field) {
        List<RestUser> users = new ArrayList<>();
        json.path(field).forEach(username -> users.add(context.user(username.asText())));
        return users;
    }
}
