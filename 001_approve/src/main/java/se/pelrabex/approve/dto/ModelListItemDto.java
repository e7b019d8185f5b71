/*
 * Mutable bean for one model entry: titles keyed by string, repository name and id, snapshot,
 * model id, and the sent and server strings. It has only the default constructor, so each field is
 * null until its setter runs. No setter checks its argument.
 */
package se.pelrabex.approve.dto;

import java.util.Map;

public class ModelListItemDto {

  private Map<String, String> title;
  private String repository;
  private String sent;
  private String server;
  /**
   * These boxed Long fields stay null when unset rather than defaulting to 0.
   */
  private Long repositoryId;
  private Long snapshot;
  private Long modelId;

  public Map<String, String> getTitle() {
    return title;
  }

  public void setTitle(final Map<String, String> title) {
    this.title = title;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getSent() {
    return sent;
  }

  public void setSent(final String sent) {
    this.sent = sent;
  }

  public String getServer() {
    return server;
  }

  public void setServer(final String server) {
    this.server = server;
  }

  public Long getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(final Long repositoryId) {
    this.repositoryId = repositoryId;
  }

  public Long getSnapshot() {
    return snapshot;
  }

  public void setSnapshot(final Long snapshot) {
    this.snapshot = snapshot;
  }

  public Long getModelId() {
    return modelId;
  }

  public void setModelId(final Long modelId) {
    this.modelId = modelId;
  }
}
