package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper;
import jetbrains.ring.license.checker.LicenseLimitException;

/**
 * Answers a change the licence refuses (e.g. a new issue or comment beyond the licensed disk space)
 * with 500 and the licence's message as an error element, e.g. <error>message</error>.
 */
@Provider
public class LicenseLimitExceptionMapper extends BaseExceptionMapper<LicenseLimitException> {
  public LicenseLimitExceptionMapper() {
    super(LicenseLimitException.class);
  }

  @Override
  public Response.StatusType getStatus(LicenseLimitException exception) {
    return Response.Status.INTERNAL_SERVER_ERROR;
  }

  @Override
  public Object getEntity(LicenseLimitException exception) {
    return new Error(exception.getMessage());
  }
}
