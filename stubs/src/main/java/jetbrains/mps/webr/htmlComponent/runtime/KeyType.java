// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * Whether a modifier key must be down (TRUE), up (FALSE), or does not matter (IGNORE).
 */
public enum KeyType {
  TRUE, FALSE, IGNORE
}
