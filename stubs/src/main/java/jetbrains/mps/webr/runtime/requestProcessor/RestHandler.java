// Stand-in for the webr web framework's REST hook, written from the project's callers.
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.runtime.url.RequestUri;

/**
 * Handles the requests under "&lt;root&gt;rest/". Answers the status it wrote, or -1 when it did
 * not handle the request.
 */
public interface RestHandler {
  int handle(RequestUri requestUri);
}
