/*
 * Switches a URL's prefix to the context path. It changes and returns the same Url object that was
 * passed in.
 */
package jetbrains.charisma.rest;

import webr.framework.url.UrlUtil;

public class UrlUtilExt {

  public static UrlUtil.Url toContextPath(UrlUtil.Url url) {
    url.setUrlPrefix(UrlUtil.UrlPrefix.CONTEXT_PATH);
    return url;
  }
}
