package jetbrains.jetpass.dao.api;

/** A value of the item's field is wrong. */
public class FieldException extends DataAccessException {
  private final String field;

  public FieldException(String field, String message) {
    super(message);
    this.field = field;
  }

  public FieldException(String field, String message, Throwable cause) {
    super(message, cause);
    this.field = field;
  }

  /** The name of the field. */
  public String getField() {
    return field;
  }
}
