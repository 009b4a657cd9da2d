// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The resource does not exist: answered with status 404 and the message as plain text.
 */
public class RESTNotFoundException extends WebApplicationException {
  public RESTNotFoundException(String message) {
    super(message, Response.status(Response.Status.NOT_FOUND).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }

  public RESTNotFoundException(String message, Throwable cause) {
    super(message, cause, Response.status(Response.Status.NOT_FOUND).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }
}
