// Stand-in for the webr web framework's responses, written from the project's callers.
package webr.framework.runtime.response;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the answer to a request.
 */
public interface ResponseAction {
  void doAction(HttpServletResponse response) throws Exception;
}
