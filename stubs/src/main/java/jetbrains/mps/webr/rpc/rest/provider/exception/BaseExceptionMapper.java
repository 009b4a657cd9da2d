// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * Maps one exception class to a response with the status and body the subclass gives.
 */
public abstract class BaseExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {
  private final Class<E> exceptionClass;

  public BaseExceptionMapper(Class<E> exceptionClass) {
    this.exceptionClass = exceptionClass;
  }

  public Class<E> getExceptionClass() {
    return exceptionClass;
  }

  public abstract Response.StatusType getStatus(E exception);

  /**
   * The body of the response; the base gives the exception's message.
   */
  public Object getEntity(E exception) {
    return exception.getMessage();
  }

  public Response toResponse(E exception) {
    return Response.status(getStatus(exception)).entity(getEntity(exception)).build();
  }
}
