package se.pelrabex.approve.dto;

/**
 * The body of an approve or reject request: the action, a message for the revision log, and
 * whether the model's subscribers are to be notified.
 */
public class ApproveDto {

  public enum Action {
    APPROVE, REJECT
  }

  private Action action;
  private String message;
  private boolean notify;

  public Action getAction() {
    return action;
  }

  public void setAction(final Action action) {
    this.action = action;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public boolean isNotify() {
    return notify;
  }

  public void setNotify(final boolean notify) {
    this.notify = notify;
  }
}
