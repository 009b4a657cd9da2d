// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The request is malformed: answered with status 400 and the message as plain text.
 */
public class BadRequestException extends WebApplicationException {
  public BadRequestException(String message) {
    super(message, Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }

  public BadRequestException(String message, Throwable cause) {
    super(message, cause, Response.status(Response.Status.BAD_REQUEST).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }
}
