/*
 * Wraps a map of SnapshotModelsDto keyed by a Long. The @JsonCreator constructor lets Jackson
 * build it from JSON, and the setter can replace the whole map afterwards.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

public class RepositoryModelsDto {
    private Map<Long, SnapshotModelsDto> snapshots;

    @JsonCreator
    public RepositoryModelsDto(Map<Long, SnapshotModelsDto> snapshots) {
        this.snapshots = snapshots;
    }

    public Map<Long, SnapshotModelsDto> getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(Map<Long, SnapshotModelsDto> snapshots) {
        this.snapshots = snapshots;
    }
}
