/*
 * Copies the message, type, time and user of a RestRevisionEntry once, at construction, and
 * exposes them read-only. time and user are stored as the same object references the entry
 * returned, so later changes to those objects show through here.
 */
package se.pelrabex.approve.dto;

import java.util.Date;

import se.pelrabex.mt.rest.RestRevisionEntry;
import se.pelrabex.mt.rest.RestUser;

public class RevisionLogEntryDto {
    private final String message;
    private final String type;
    private final Date time;
    private final RestUser user;

    public RevisionLogEntryDto(RestRevisionEntry restRevisionEntry) {
        this.message = restRevisionEntry.getMessage();
        this.type = restRevisionEntry.getType();
        this.time = restRevisionEntry.getTime();
        this.user = restRevisionEntry.getUser();
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public Date getTime() {
        return time;
    }

    public RestUser getUser() {
        return user;
    }
}
