// Stand-in for the webr web framework's cache headers, written from the project's callers.
package jetbrains.mps.webr.runtime.cache;

import javax.servlet.http.HttpServletResponse;

/**
 * Cache headers of responses.
 */
public class CacheControlUtil {
  /**
   * How long the client may keep a cacheable response: one year.
   */
  public static final long MAX_AGE_SECONDS = 365L * 24 * 60 * 60;

  private CacheControlUtil() {
  }

  /**
   * Cacheable responses may be kept by the client (but not by shared caches); others must not be
   * stored.
   */
  public static void setHeaders(HttpServletResponse response, boolean cacheable) {
    if (cacheable) {
      response.setHeader("Cache-Control", "private, max-age=" + MAX_AGE_SECONDS);
      response.setDateHeader("Expires", System.currentTimeMillis() + MAX_AGE_SECONDS * 1000);
    } else {
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
      response.setHeader("Pragma", "no-cache");
      response.setDateHeader("Expires", 0);
    }
  }
}
