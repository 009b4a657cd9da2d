// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The request needs a logged-in user: answered with status 401 and the message as plain text.
 */
public class UnauthorizedException extends WebApplicationException {
  public UnauthorizedException(String message) {
    super(message, Response.status(Response.Status.UNAUTHORIZED).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }

  public UnauthorizedException(String message, Throwable cause) {
    super(message, cause, Response.status(Response.Status.UNAUTHORIZED).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }
}
