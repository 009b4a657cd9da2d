// Stand-in for the webr web framework's user management, written from the project's callers.
package jetbrains.mps.webr.userManagement.runtime;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import webr.framework.controller.BaseApplication;

/**
 * Logging in and the way back: the page a user was refused is saved, so that the login page can
 * send the user back to it; logging in with "remember me" sets a cookie that logs the user in
 * again in a later session.
 */
public class SecurityNavigator {
  public static final String REQUESTED_URL_ATTRIBUTE = "webr.userManagement.REQUESTED_URL";
  public static final String REMEMBER_ME_COOKIE = "jetbrains.charisma.main.security.PRINCIPAL";
  static final int REMEMBER_ME_SECONDS = 60 * 60 * 24 * 30;

  private String loginTemplate = "Login";
  private PrincipalManager principalManager;
  private ClientPrincipalManager clientPrincipalManager;

  public String getLoginTemplate() {
    return loginTemplate;
  }

  public void setLoginTemplate(String loginTemplate) {
    this.loginTemplate = loginTemplate;
  }

  public PrincipalManager getPrincipalManager() {
    return principalManager;
  }

  public void setPrincipalManager(PrincipalManager principalManager) {
    this.principalManager = principalManager;
  }

  public void setClientPrincipalManager(ClientPrincipalManager clientPrincipalManager) {
    this.clientPrincipalManager = clientPrincipalManager;
  }

  /**
   * Remembers the URL of the session's refused request.
   */
  public void saveRequestedUrl(String url) {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null) {
      request.getSession(true).setAttribute(REQUESTED_URL_ATTRIBUTE, url);
    }
  }

  /**
   * Takes the saved URL out of the session; null when none was saved.
   */
  public String takeRequestedUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    HttpSession session = request == null ? null : request.getSession(false);
    if (session == null) {
      return null;
    }
    String url = (String) session.getAttribute(REQUESTED_URL_ATTRIBUTE);
    session.removeAttribute(REQUESTED_URL_ATTRIBUTE);
    return url;
  }

  /**
   * Logs the principal in for the session; with remember, also for later sessions of the browser.
   */
  public void login(Object principal, boolean remember) {
    principalManager.setServerPrincipal(principal);
    HttpServletResponse response = BaseApplication.getResponse();
    if (remember && clientPrincipalManager != null && response != null) {
      String value = clientPrincipalManager.toCookieString(principal);
      if (value != null) {
        Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, encode(value));
        cookie.setMaxAge(REMEMBER_ME_SECONDS);
        cookie.setPath(cookiePath());
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
      }
    }
  }

  /**
   * Logs the session's principal out and forgets the remembered login.
   */
  public void logout() {
    principalManager.unsetServerPrincipal();
    HttpServletResponse response = BaseApplication.getResponse();
    if (response != null) {
      Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, "");
      cookie.setMaxAge(0);
      cookie.setPath(cookiePath());
      response.addCookie(cookie);
    }
  }

  /**
   * The principal the request's "remember me" cookie names, or null.
   */
  public Object getRememberedPrincipal() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null || request.getCookies() == null || clientPrincipalManager == null) {
      return null;
    }
    for (Cookie cookie : request.getCookies()) {
      if (REMEMBER_ME_COOKIE.equals(cookie.getName()) && cookie.getValue() != null && cookie.getValue().length() > 0) {
        return clientPrincipalManager.fromCookieString(decode(cookie.getValue()));
      }
    }
    return null;
  }

  static String cookiePath() {
    String path = BaseApplication.getFullContextPath();
    return path == null || path.length() == 0 ? "/" : path;
  }

  static String encode(String value) {
    try {
      return java.net.URLEncoder.encode(value, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String decode(String value) {
    try {
      return java.net.URLDecoder.decode(value, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
