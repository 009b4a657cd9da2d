package jetbrains.jetpass.dao.api;

/** The value of the field is already taken by another item. */
public class NotUniqueFieldException extends FieldException {
  public NotUniqueFieldException(String field, String message) {
    super(field, message);
  }

  public NotUniqueFieldException(String field, String message, Throwable cause) {
    super(field, message, cause);
  }
}
