// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

/**
 * The user's browser.
 */
public enum UserBrowser {
  INTERNET_EXPLORER, EDGE, FIREFOX, CHROME, SAFARI, OPERA, OTHER
}
