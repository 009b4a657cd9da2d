// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The request is refused: answered with status 403 and the message as plain text.
 */
public class ForbiddenException extends WebApplicationException {
  public ForbiddenException() {
    this("Forbidden");
  }

  public ForbiddenException(String message) {
    super(message, Response.status(Response.Status.FORBIDDEN).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }

  public ForbiddenException(String message, Throwable cause) {
    super(message, cause, Response.status(Response.Status.FORBIDDEN).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }
}
