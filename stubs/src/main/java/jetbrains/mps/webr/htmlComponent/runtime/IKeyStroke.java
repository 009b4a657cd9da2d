// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * A keyboard shortcut: how it is written for the user, and what it does.
 */
public interface IKeyStroke {
  /**
   * As written for the browser of the current request, e.g. "Ctrl+Shift+K".
   */
  String getPresentation();

  String getPresentation(UserOS os, UserBrowser browser);

  String getDescription();
}
