// Stand-in for the webr web framework, written from the project's callers.
package jetbrains.mps.webr.runtime.util;

/**
 * The operating system of the user's browser.
 */
public enum UserOS {
  WINDOWS, MACINTOSH, LINUX, OTHER
}
