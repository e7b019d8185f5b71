/*
 * Turns a RestModel's approval state into display values: the revision number, the details of one
 * approval entry from its revision log, and the maintainers, reviewers and approvers as
 * comma-separated full names. The constructor does all the work once, and the getters only return
 * the stored values.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestRevisionEntry;
import se.pelrabex.mt.rest.RestUser;

public class WorkflowDto {

    private final int version;
    private final Date approvedDate;
    private final String approvedBy;
    private final String approvalMessage;
    private final String maintainers;
    private final String reviewers;
    private final String approvers;

    public WorkflowDto(RestModel model) {
        // findAny returns some entry of type approvedVersion, and with several such entries which
        // one it picks is not fixed. With none, each approval field takes its fallback below.
        Optional<RestRevisionEntry> approveEntry = model.getRevisionLog().stream()
                .filter(e -> "approvedVersion".equals(e.getType()))
                .findAny();
        this.version = model.getRevision();
        // A missing entry leaves the date null, while the text fields fall back to empty strings.
        this.approvedDate = approveEntry.map(RestRevisionEntry::getTime).orElse(null);
        this.approvedBy = approveEntry.map(RestRevisionEntry::getUser).map(RestUser::getFullName).orElse("");
        this.approvalMessage = approveEntry.map(RestRevisionEntry::getMessage).orElse("");
        this.maintainers = usersToValue(model.getMaintainers());
        this.reviewers = usersToValue(model.getReviewers());
        this.approvers = usersToValue(model.getApprovers());
    }

    @JsonIgnore
    private static String usersToValue(List<RestUser> users) {
        // For full names A and B the result is "A, B". The list must not be null.
        if (users.isEmpty()) return "";
        return users.stream().map(RestUser::getFullName).collect(Collectors.joining(", "));
    }

    public int getVersion() {
        return version;
    }

    public Date getApprovedDate() {
        return approvedDate;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public String getApprovalMessage() {
        return approvalMessage;
    }

    public String getMaintainers() {
        return maintainers;
    }

    public String getReviewers() {
        return reviewers;
    }

    public String getApprovers() {
        return approvers;
    }
}
