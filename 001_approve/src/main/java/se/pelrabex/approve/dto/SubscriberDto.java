/*
 * Holds a user's username and full name, copied once from a RestUser in the constructor into final
 * fields and read back through the two getters.
 */
package se.pelrabex.approve.dto;

import se.pelrabex.mt.rest.RestUser;

/**
 * A user who follows the model.
 */
public class SubscriberDto {
  private final String username;
  private final String fullName;

  public SubscriberDto(RestUser user) {
    this.username = user.getUsername();
    this.fullName = user.getFullName();
  }

  public String getUsername() {
    return username;
  }

  public String getFullName() {
    return fullName;
  }
}
