/*
 * Copies a model's data for the given languages: titles keyed by combined ISO code, revision,
 * workflow state, a revision log converted to RevisionLogEntryDto, approvers and reviewers.
 * Everything is read from the model in the constructor.
 */
package se.pelrabex.approve.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.rest.RestLanguage;
import se.pelrabex.mt.rest.RestModel;
import se.pelrabex.mt.rest.RestUser;

public class ModelInitDataDto {

  private final Map<String, String> title;
  private final int revision;
  private final String workflowState;
  private final List<RevisionLogEntryDto> revisionLog;
  private final List<RestUser> approvers;
  private final List<RestUser> reviewers;

  public ModelInitDataDto(final RestModel model, final Set<RestLanguage> languages) {
    title = new HashMap<>();
    revisionLog = new ArrayList<>();
    // One title per given language, so an empty language set leaves the map empty.
    languages.forEach(restLanguage -> title.put(restLanguage.getLocale().getCombinedISOCode(), model.getTitle(restLanguage.getLocale())));
    revision = model.getRevision();
    workflowState = model.getWorkflowState();
    model.getRevisionLog().forEach(restRevisionEntry -> revisionLog.add(new RevisionLogEntryDto(restRevisionEntry)));
    approvers = model.getApprovers();
    reviewers = model.getReviewers();
  }

  /**
   * Title, revision log and approvers come back as read-only views. Wrapping approvers throws
   * NullPointerException if the model gave null.
   */
  public Map<String, String> getTitle() {
    return Collections.unmodifiableMap(title);
  }

  public int getRevision() {
    return revision;
  }

  public String getWorkflowState() {
    return workflowState;
  }

  public List<RevisionLogEntryDto> getRevisionLog() {
    return Collections.unmodifiableList(revisionLog);
  }

  public List<RestUser> getApprovers() {
    return Collections.unmodifiableList(approvers);
  }

  public List<RestUser> getReviewers() {
    return reviewers;
  }
}
