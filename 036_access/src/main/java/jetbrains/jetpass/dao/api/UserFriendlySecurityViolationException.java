package jetbrains.jetpass.dao.api;

/** A security violation whose message is meant to be shown to the user as it is. */
public class UserFriendlySecurityViolationException extends SecurityViolationException {
  public UserFriendlySecurityViolationException(String message) {
    super(message);
  }

  public UserFriendlySecurityViolationException(String message, Throwable cause) {
    super(message, cause);
  }
}
