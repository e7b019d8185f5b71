/*
 * STAND-IN for the MT Server REST client library: only the members that 001_approve calls,
 * reading what it returns from the MT Server over HTTP (see HttpRestService).
 */
package se.pelrabex.mt.rest;

import javax.json.bind.adapter.JsonbAdapter;
import javax.json.bind.annotation.JsonbTypeAdapter;

/** Written to JSON as its encoded id. */
@JsonbTypeAdapter(RestDocumentID.Adapter.class)
public final class RestDocumentID {
    private final String uuid;

    public RestDocumentID(String uuid) {
        this.uuid = uuid;
    }

    public String encode() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestDocumentID && uuid.equals(((RestDocumentID) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid;
    }

    public static final class Adapter implements JsonbAdapter<RestDocumentID, String> {
        @Override
        public String adaptToJson(RestDocumentID id) {
            return id.encode();
        }

        @Override
        public RestDocumentID adaptFromJson(String uuid) {
            return new RestDocumentID(uuid);
        }
    }
}
