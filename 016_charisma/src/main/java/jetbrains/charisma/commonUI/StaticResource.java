/*
 * Wraps a classpath resource path and builds its URL through UrlUtil, either plain or with the
 * hashed flag set.
 */
package jetbrains.charisma.commonUI;

import webr.framework.url.UrlUtil;

public class StaticResource {
  private final String path;

  public StaticResource(String path) {
    this.path = path;
  }

  public String getURL() {
    return UrlUtil.getClasspathResourceUri(path, false);
  }

  public String getHashedURL() {
    return UrlUtil.getClasspathResourceUri(path, true);
  }
}
