package jetbrains.jetpass.dao.api;

/** The operation is not permitted to the current principal. */
public class SecurityViolationException extends DataAccessException {
  public SecurityViolationException(String message) {
    super(message);
  }

  public SecurityViolationException(String message, Throwable cause) {
    super(message, cause);
  }
}
