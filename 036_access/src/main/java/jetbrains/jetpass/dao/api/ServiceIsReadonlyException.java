package jetbrains.jetpass.dao.api;

/** The service's database is read-only at the moment, so nothing can be changed. */
public class ServiceIsReadonlyException extends DataAccessException {
  public ServiceIsReadonlyException(String message) {
    super(message);
  }

  public ServiceIsReadonlyException(String message, Throwable cause) {
    super(message, cause);
  }
}
