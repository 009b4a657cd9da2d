package jetbrains.jetpass.dao.api;

/** The licence does not allow the operation; the field names the limit that is reached, if any. */
public class LicenseViolationException extends DataAccessException {
  private final String field;

  public LicenseViolationException(String message) {
    this(message, (String) null);
  }

  public LicenseViolationException(String message, String field) {
    super(message);
    this.field = field;
  }

  public LicenseViolationException(String message, String field, Throwable cause) {
    super(message, cause);
    this.field = field;
  }

  public String getField() {
    return field;
  }
}
