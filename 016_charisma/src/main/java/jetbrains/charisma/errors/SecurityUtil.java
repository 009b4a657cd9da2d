package jetbrains.charisma.errors;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;

/**
 * Helpers of the error pages.
 */
public class SecurityUtil {
  private SecurityUtil() {
  }

  /**
   * When the request was forwarded to the error page, remembers the URL first asked for, so that
   * the user is taken back there after logging in again. A request that was not forwarded leaves
   * the saved URL as it is.
   */
  public static void saveForwardedUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return;
    }
    Object uri = request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
    if (uri == null) {
      return;
    }
    StringBuilder url = new StringBuilder();
    url.append(request.getScheme()).append("://").append(request.getServerName());
    int port = request.getServerPort();
    if (!("http".equals(request.getScheme()) && port == 80) && !("https".equals(request.getScheme()) && port == 443)) {
      url.append(':').append(port);
    }
    url.append(uri);
    Object query = request.getAttribute(RequestDispatcher.FORWARD_QUERY_STRING);
    if (query != null) {
      url.append('?').append(query);
    }
    ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).saveRequestedUrl(url.toString());
  }
}
