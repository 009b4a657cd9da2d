// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

/**
 * The browser and operating system of the current request, from its User-Agent header; outside a
 * request or for an unknown agent, OTHER.
 */
public class UserAgentUtil {
  private UserAgentUtil() {
  }

  public static UserOS getUserOS() {
    String agent = userAgent();
    if (agent.contains("windows")) {
      return UserOS.WINDOWS;
    }
    if (agent.contains("mac os") || agent.contains("macintosh") || agent.contains("iphone") || agent.contains("ipad")) {
      return UserOS.MACINTOSH;
    }
    if (agent.contains("linux") || agent.contains("x11")) {
      return UserOS.LINUX;
    }
    return UserOS.OTHER;
  }

  public static UserBrowser getUserBrowser() {
    String agent = userAgent();
    if (agent.contains("edge/") || agent.contains("edg/")) {
      return UserBrowser.EDGE;
    }
    if (agent.contains("opr/") || agent.contains("opera")) {
      return UserBrowser.OPERA;
    }
    if (agent.contains("msie") || agent.contains("trident/")) {
      return UserBrowser.INTERNET_EXPLORER;
    }
    if (agent.contains("firefox/")) {
      return UserBrowser.FIREFOX;
    }
    if (agent.contains("chrome/") || agent.contains("chromium/")) {
      return UserBrowser.CHROME;
    }
    if (agent.contains("safari/")) {
      return UserBrowser.SAFARI;
    }
    return UserBrowser.OTHER;
  }

  private static String userAgent() {
    HttpServletRequest request = BaseApplication.getRequest();
    String agent = request == null ? null : request.getHeader("User-Agent");
    return agent == null ? "" : agent.toLowerCase(Locale.ENGLISH);
  }
}
