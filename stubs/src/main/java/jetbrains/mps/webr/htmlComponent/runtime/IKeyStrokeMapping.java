// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * The key of a shortcut on some operating systems and browsers.
 */
public interface IKeyStrokeMapping {
  boolean isApplicable(UserOS os, UserBrowser browser);

  IKey getKey();
}
