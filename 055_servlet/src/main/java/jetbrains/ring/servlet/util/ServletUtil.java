package jetbrains.ring.servlet.util;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
  /**
   * The requested path relative to the root the servlet serves: the path info when the servlet is
   * mapped by prefix ("/*", "/static/*"), else the servlet path (default "/" mapping). "/" when
   * both are empty.
   */
  public static String getPath(HttpServletRequest request) {
    String pathInfo = request.getPathInfo();
    String path = pathInfo != null ? pathInfo : request.getServletPath();
    return path == null || path.isEmpty() ? "/" : path;
  }

  /**
   * Paths no client may read: anything under WEB-INF or META-INF (in any case, e.g. /web-inf/web.xml)
   * and any path with a ".." segment.
   */
  public static boolean isForbidden(String path) {
    String[] segments = path.replace('\\', '/').split("/");
    for (int i = 0; i < segments.length; i++) {
      String segment = segments[i];
      if ("..".equals(segment)) {
        return true;
      }
      if ((segment.equalsIgnoreCase("WEB-INF") || segment.equalsIgnoreCase("META-INF")) && isFirstSegment(segments, i)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isFirstSegment(String[] segments, int index) {
    for (int i = 0; i < index; i++) {
      if (!segments[i].isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * The URL prefix the servlet serves under: the context path plus, for a prefix mapping such as
   * "/hub/*", the servlet path. For "/" and "/*" mappings it is the context path alone ("" for the
   * root context). Root-relative links of the index page are rewritten to start with it.
   */
  public static String getServletPath(HttpServletRequest request) {
    String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
    if (request.getPathInfo() == null) {
      return contextPath;
    }
    return contextPath + request.getServletPath();
  }
}
