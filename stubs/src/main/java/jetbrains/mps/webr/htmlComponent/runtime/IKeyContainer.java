// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

/**
 * The shortcuts of the application by name.
 */
public interface IKeyContainer {
  /**
   * Throws when there is no shortcut of that name.
   */
  IKeyStroke getKeyStroke(String name);
}
