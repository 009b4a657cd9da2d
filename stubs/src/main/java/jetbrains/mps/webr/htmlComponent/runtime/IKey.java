// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * A key with the state of each modifier.
 */
public interface IKey {
  KeyType getAlt();

  KeyType getCtrl();

  KeyType getMeta();

  KeyType getShift();

  KeyCode getKeyCode();
}
