/*
 * Mutable holder of three id lists, for approvers, reviewers and maintainers, each read and
 * written through its own getter and setter.
 */
package se.pelrabex.approve.dto;

import java.util.List;

public class SnapshotModelsDto {

    private List<Long> approver;
    private List<Long> reviewer;
    private List<Long> maintainer;

    public List<Long> getApprover() {
        return approver;
    }

    /**
     * Keeps the passed list itself, not a copy.
     */
    public void setApprover(List<Long> approver) {
        this.approver = approver;
    }

    public List<Long> getReviewer() {
        return reviewer;
    }

    public void setReviewer(List<Long> reviewer) {
        this.reviewer = reviewer;
    }

    public List<Long> getMaintainer() {
        return maintainer;
    }

    public void setMaintainer(List<Long> maintainer) {
        this.maintainer = maintainer;
    }
}
