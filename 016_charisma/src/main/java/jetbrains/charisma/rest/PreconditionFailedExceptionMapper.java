/*
 * JAX-RS provider for PreconditionFailedException. BaseExceptionMapper builds the response, and
 * this class only supplies the status, 412 Precondition Failed.
 */
package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper;

@Provider
public class PreconditionFailedExceptionMapper extends BaseExceptionMapper<PreconditionFailedException> {
  public PreconditionFailedExceptionMapper() {
    // The exception class is passed to the base mapper.
    super(PreconditionFailedException.class);
  }

  @Override
  public Response.StatusType getStatus(PreconditionFailedException exception) {
    return Response.Status.PRECONDITION_FAILED;
  }
}
