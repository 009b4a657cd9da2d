// Stand-in for the webr web framework's REST runtime, written from the project's callers.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The thing to create exists already: answered with status 409 Conflict and a message naming
 * it, e.g. "Tag [urgent] already exists."
 */
public class RESTAlreadyExistsException extends WebApplicationException {
  public RESTAlreadyExistsException(String what, String name) {
    this(what + " [" + name + "] already exists.");
  }

  private RESTAlreadyExistsException(String message) {
    super(message, Response.status(Response.Status.CONFLICT).entity(message).type(MediaType.TEXT_PLAIN_TYPE).build());
  }
}
