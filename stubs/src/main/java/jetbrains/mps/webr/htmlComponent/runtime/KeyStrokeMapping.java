// Stand-in for the webr web framework's keyboard shortcuts, written from the project's callers.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.List;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * The key of a shortcut on the listed operating systems and browsers; a null in a list (or a null
 * list) stands for any.
 */
public class KeyStrokeMapping implements IKeyStrokeMapping {
  private List<UserBrowser> browsers;
  private List<UserOS> oses;
  private IKey key;

  public List<UserBrowser> getBrowsers() {
    return browsers;
  }

  public void setBrowsers(List<UserBrowser> browsers) {
    this.browsers = browsers;
  }

  public List<UserOS> getOses() {
    return oses;
  }

  public void setOses(List<UserOS> oses) {
    this.oses = oses;
  }

  public IKey getKey() {
    return key;
  }

  public void setKey(IKey key) {
    this.key = key;
  }

  public boolean isApplicable(UserOS os, UserBrowser browser) {
    return matches(oses, os) && matches(browsers, browser);
  }

  private static <T> boolean matches(List<T> list, T value) {
    return list == null || list.isEmpty() || list.contains(null) || list.contains(value);
  }
}
