/*
 * Both constructors only pass the message and cause to DataAccessException, leaving the code and
 * parameters unset.
 */
package jetbrains.jetpass.dao.api;

/** Writing the data failed. */
public class DataWriteException extends DataAccessException {
  public DataWriteException(String message) {
    super(message);
  }

  public DataWriteException(String message, Throwable cause) {
    super(message, cause);
  }
}
