/*
 * Turns a ReadonlyTransactionException raised inside a REST call into an HTTP 418 response. Its
 * reason phrase and its body description are the same localized read-only message, and the body is
 * built as a ReadOnlyErrorBean.
 */
package jetbrains.charisma.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.exodus.env.ReadonlyTransactionException;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.BaseExceptionMapper;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Provider
public class ReadOnlyExceptionMapper extends BaseExceptionMapper<ReadonlyTransactionException> {
  public static final Teapot TEAPOT = new Teapot();
  public static final int CODE = 418;
  public static String ERROR = "invalid_state";

  public ReadOnlyExceptionMapper() {
    super(ReadonlyTransactionException.class);
  }

  public Response.StatusType getStatus(ReadonlyTransactionException exception) {
    return TEAPOT;
  }

  public Object getEntity(ReadonlyTransactionException exception) {
    return new ReadOnlyErrorBean();
  }

  public static String getMessage() {
    // Looks up the localizer bean on every call rather than caching the text; the message key
    // takes no arguments.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Exception.readonly_mode", new Object[0]);
  }

  public static class Teapot implements Response.StatusType {
    public int getStatusCode() {
      return CODE;
    }

    public Response.Status.Family getFamily() {
      // familyOf(418) gives CLIENT_ERROR, the 4xx family.
      return Response.Status.Family.familyOf(getStatusCode());
    }

    public String getReasonPhrase() {
      return ReadOnlyExceptionMapper.getMessage();
    }
  }
}
