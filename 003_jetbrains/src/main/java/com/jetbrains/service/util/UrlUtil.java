/*
 * Slash-normalising string helpers for URL context paths, plus URL building that leaves out the
 * default port, appends a query parameter, and works out a port from the scheme.
 */
package com.jetbrains.service.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class UrlUtil {
  public static final int DEFAULT_HTTP_PORT = 80;
  public static final int DEFAULT_HTTPS_PORT = 443;

	/**
	 * Both parts are stripped of slashes at the joint and the end, and one leading slash is added,
	 * e.g. "/a/" and "/b/" become "/a/b"; two empty strings give "/".
	 */
	public static String combineContexts(String c1, String c2) {
    String combinedContext = ensureStartsWithoutSlash(trimSlashes(c1) + "/" + cutLeadingSlashes(c2));
    return "/" + cutTrailingSlashes(combinedContext);
	}

  /**
   * A call with exactly two strings picks the fixed-arity overload above. The loop folds each tail
   * element in turn. With no tail, c1 only gets a single leading slash and keeps any trailing one.
   */
  public static String combineContexts(String c1, String... tail) {
    String result = c1;
    if (tail != null && tail.length > 0) {
      for (String str: tail) {
        result = combineContexts(result, str);
      }
    }
    return "/" + cutLeadingSlashes(result);
  }

	public static String ensureEndsWithSlash(String s) {
		return s.endsWith("/") ? s : s + "/"; 
	}
	
	public static String ensureStartsWithoutSlash(String s) {
		return cutLeadingSlashes(s);
	}

  public static String addParameterToUrl(String name, String value, String urlAsString) throws MalformedURLException {
    URL sourceUrl = new URL(urlAsString);
    return addParameterToUrl(name, value, sourceUrl);
  }

  /**
   * The name and value are appended as given; '&' is used when a query already exists, '?'
   * otherwise.
   */
  public static String addParameterToUrl(String name, String value, URL url) {
    return url.toString()
        .concat(url.getQuery() != null ? "&" : "?")
        .concat(name)
        .concat("=")
        .concat(value);
  }

	public static String trimSlashes(String s) {
		return cutLeadingSlashes(cutTrailingSlashes(s));
	}

  @NotNull
  public static String constructUrl(@NotNull String scheme, @NotNull String hostname, int listenPort, @NotNull String context) {
    String portInUrl = (listenPort == DEFAULT_HTTP_PORT && "http".equalsIgnoreCase(scheme)) || (listenPort == DEFAULT_HTTPS_PORT && "https".equalsIgnoreCase(scheme))
        ? ""
        : ":" + listenPort;

    return combineUrls(scheme + "://" + hostname + portInUrl, context);
  }

  @NotNull
  public static String combineUrls(@NotNull String baseUrl, @NotNull String toAdd){
    return cutTrailingSlashes(baseUrl) + "/" + cutLeadingSlashes(toAdd);
  }

  @NotNull
  private static String cutLeadingSlashes(@NotNull String value) {
    while (value.startsWith("/")) {
      value = value.substring(1, value.length());
    }
    return value;
  }

  @NotNull
  private static String cutTrailingSlashes(@NotNull String value) {
    while (value.endsWith("/")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  public static boolean isSecuredUrl(@NotNull String urlAsString) {
    try {
      URL url = new URL(urlAsString);
      return isSecuredUrl(url);
    } catch (MalformedURLException e) {
      return false;
    }
  }

  public static boolean isSecuredUrl(@NotNull URL url) {
    return "https".equalsIgnoreCase(url.getProtocol());
  }

  public static int getPort(@NotNull String url) throws MalformedURLException {
    return getPort(new URL(url));
  }

  /**
   * -1 means the URL named no port, so the scheme default is used; any scheme other than https
   * counts as http.
   */
  public static int getPort(@NotNull URL url) {
    int port = url.getPort();
    if (port == -1) {
      port = isSecuredUrl(url) ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
    }
    return port;
  }
	
	/**
	 * A plain string prefix test after removing leading slashes, so "app2" counts as starting with
	 * "app".
	 */
	public static boolean isContextStartedWith(String ctx1, String ctx2) {
		return ensureStartsWithoutSlash(ctx1).startsWith(ensureStartsWithoutSlash(ctx2));
	}
}
