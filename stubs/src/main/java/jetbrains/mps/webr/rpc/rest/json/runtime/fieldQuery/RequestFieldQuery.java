// Stand-in for the webr web framework's JSON REST runtime (field queries), written from the
// project's callers.
package jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;

/**
 * The field query of a REST request: its "fields", "$skip", "$top" and "query" parameters.
 * A page parameter that is not a non-negative number is a bad request; a "fields" text with
 * unbalanced brackets throws IllegalArgumentException.
 */
public class RequestFieldQuery extends FieldQuery {

  public RequestFieldQuery(HttpServletRequest request) {
    this(request, null);
  }

  /** @param defaultTop the page size when the request gives no "$top"; null for no limit */
  public RequestFieldQuery(HttpServletRequest request, Integer defaultTop) {
    super(fields(request), number(request, "$skip", null), number(request, "$top", defaultTop), request.getParameter("query"));
  }

  private static String fields(HttpServletRequest request) {
    return request.getParameter("fields");
  }

  private static Integer number(HttpServletRequest request, String name, Integer byDefault) {
    String value = request.getParameter(name);
    if (value == null || value.trim().isEmpty()) {
      return byDefault;
    }
    try {
      int number = Integer.parseInt(value.trim());
      if (number < 0) {
        throw new BadRequestException("Parameter " + name + " must not be negative: " + value);
      }
      return number;
    } catch (NumberFormatException e) {
      throw new BadRequestException("Parameter " + name + " is not a number: " + value);
    }
  }
}
