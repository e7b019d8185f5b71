/*
 * Wraps a map from Long keys to RepositoryModelsDto. The @JsonCreator constructor lets Jackson
 * build it from JSON.
 */
package se.pelrabex.approve.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

public class ModelListDto {

  private Map<Long, RepositoryModelsDto> repos;

  @JsonCreator
  public ModelListDto(final Map<Long, RepositoryModelsDto> repos) {
    this.repos = repos;
  }

  public Map<Long, RepositoryModelsDto> getRepos() {
    return repos;
  }

  public void setRepos(final Map<Long, RepositoryModelsDto> repos) {
    this.repos = repos;
  }
}
