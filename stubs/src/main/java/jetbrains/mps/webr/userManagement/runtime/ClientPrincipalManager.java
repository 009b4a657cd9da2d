// Stand-in for the webr web framework's user management, written from the project's callers.
package jetbrains.mps.webr.userManagement.runtime;

/**
 * Turns a principal into the value of the "remember me" cookie, and back (null when the cookie
 * names no valid principal).
 */
public interface ClientPrincipalManager {
  String toCookieString(Object principal);

  Object fromCookieString(String cookieValue);
}
