package com.intellij.hub.auth.oauth2.token;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A scope parameter is a space-separated list of scope elements (service ids or names). An element
 * that holds spaces or other reserved characters is sent URL-encoded; the server decodes every
 * element.
 */
public final class ScopeUtil {
  private static final String CHARSET = "UTF-8";

  private ScopeUtil() {
  }

  public static String encode(String scope) {
    try {
      return URLEncoder.encode(scope, CHARSET);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String decode(String scope) {
    try {
      return URLDecoder.decode(scope, CHARSET);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
