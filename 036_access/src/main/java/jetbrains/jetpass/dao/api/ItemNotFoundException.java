package jetbrains.jetpass.dao.api;

/** The requested item does not exist (or is not visible). */
public class ItemNotFoundException extends DataAccessException {
  public ItemNotFoundException(String message) {
    super(message);
  }

  public ItemNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
