// Stand-in for the webr web framework's URL building, written from the project's callers.
package webr.framework.url;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;

/**
 * Builds the URLs of the application. Under the root URI (context path, then servlet path, then
 * "/") the application serves:
 * <ul>
 * <li>pages: "&lt;root&gt;&lt;template, first letter lower-cased&gt;/&lt;id&gt;?params";</li>
 * <li>actions: "&lt;root&gt;&lt;action name&gt;[/&lt;id&gt;]?params";</li>
 * <li>RSS feeds: "&lt;root&gt;_rss/&lt;template&gt;?params";</li>
 * <li>stored files: "&lt;root&gt;_persistent/&lt;name&gt;?file=&lt;id&gt;[&amp;w=&amp;h=]";</li>
 * <li>class path resources: "&lt;root&gt;_classpath/&lt;path&gt;";</li>
 * <li>REST: "&lt;root&gt;rest/&lt;path&gt;".</li>
 * </ul>
 */
public class UrlUtil {
  public static final String RSS_PATH = "_rss";
  public static final String PERSISTENT_PATH = "_persistent";
  public static final String CLASSPATH_PATH = "_classpath";
  public static final String REST_PATH = "rest";

  public enum UrlPrefix {
    /**
     * The URL starts with the root URI ("/context/").
     */
    CONTEXT_PATH,
    /**
     * The URL is absolute, under the base URL of the application.
     */
    BASE_URL
  }

  private UrlUtil() {
  }

  /**
   * Context path plus servlet path plus "/".
   */
  public static String getRootURI() {
    HttpServletRequest request = BaseApplication.getRequest();
    String context = BaseApplication.getFullContextPath();
    String servletPath = request == null ? "" : request.getServletPath();
    return (context == null ? "" : context) + (servletPath == null ? "" : servletPath) + "/";
  }

  /**
   * The base URL of the application without the final slash: the configured one for the request
   * host, else that of the request itself; outside a request the configured default.
   */
  public static String getBaseUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    HostToBaseUrlConfiguration configuration = HostToBaseUrlConfiguration.getInstance();
    if (request != null) {
      String configured = configuration == null ? null : configuration.getBaseUrl(request.getServerName());
      if (configured != null) {
        return configured;
      }
      return trimSlashes(getServerUrl(request) + getRootURI());
    }
    return configuration == null ? null : configuration.getDefaultBaseUrl();
  }

  private static String getServerUrl(HttpServletRequest request) {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443) || port <= 0;
    return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
  }

  public static String getHtmlTemplateUri(String templateName, String idParameterName, QueryParameter... parameters) {
    return getDispatchActionUrl(StringUtils.uncapitalize(templateName), idParameterName, parameters);
  }

  /**
   * The URL of an action; the parameter named idParameterName (if any) goes into the path.
   */
  public static String getDispatchActionUrl(String actionName, String idParameterName, QueryParameter... parameters) {
    Url url = new Url();
    url.addPathElements(actionName);
    List<QueryParameter> query = new ArrayList<QueryParameter>();
    if (parameters != null) {
      for (QueryParameter parameter : parameters) {
        if (idParameterName != null && idParameterName.length() > 0 && idParameterName.equals(parameter.getName())) {
          if (parameter.getValue() != null && parameter.getValue().length() > 0) {
            url.addPathElements(parameter.getValue());
          }
        } else {
          query.add(parameter);
        }
      }
    }
    url.addQueryParameters(query.toArray(new QueryParameter[query.size()]));
    return url.toString();
  }

  public static String getActionUrl(String actionName, QueryParameter... parameters) {
    return getDispatchActionUrl(actionName, null, parameters);
  }

  public static String getRssTemplateUri(String templateName, QueryParameter... parameters) {
    Url url = new Url();
    url.addPathElements(RSS_PATH, templateName);
    url.addQueryParameters(parameters);
    return url.toString();
  }

  public static Url getRestPathUri(String... pathElements) {
    Url url = new Url();
    url.addPathElements(REST_PATH);
    url.addPathElements(pathElements);
    return url;
  }

  /**
   * The URL of a resource of the class path; hashed adds the start time of the application as a
   * query, so that browsers fetch it again after a restart.
   */
  public static String getClasspathResourceUri(String path, boolean hashed) {
    Url url = new Url();
    url.addPathElements(CLASSPATH_PATH);
    for (String element : trimSlashes(path).split("/")) {
      if (element.length() > 0) {
        url.addPathElements(element);
      }
    }
    String result = url.toString();
    return hashed ? result + "?" + Long.toString(STARTED, 36) : result;
  }

  private static final long STARTED = System.currentTimeMillis();

  public static String getPersistentFileUrl(Entity file, Integer width, Integer height, Boolean relative) {
    return getPersistentFileUrl(file, width, height, relative, Boolean.TRUE);
  }

  /**
   * The URL a stored file is downloaded from (with the size of the thumbnail wanted, if any).
   * Relative URLs start with the root URI; other ones with the base URL of this request's server
   * (local) or of the configured base URL.
   */
  public static String getPersistentFileUrl(Entity file, Integer width, Integer height, Boolean relative, Boolean local) {
    Url url = new Url();
    Object name = file.getProperty("name");
    url.addPathElements(PERSISTENT_PATH, name == null ? "file" : name.toString());
    List<QueryParameter> query = new ArrayList<QueryParameter>();
    query.add(new QueryParameter("file", file.toIdString()));
    if (width != null) {
      query.add(new QueryParameter("w", width.toString()));
    }
    if (height != null) {
      query.add(new QueryParameter("h", height.toString()));
    }
    url.addQueryParameters(query.toArray(new QueryParameter[query.size()]));
    if (relative == null || relative) {
      return url.toString();
    }
    HttpServletRequest request = BaseApplication.getRequest();
    if ((local == null || local) && request != null) {
      return getServerUrl(request) + url.toString();
    }
    url.setUrlPrefix(UrlPrefix.BASE_URL);
    return url.toString();
  }

  /**
   * An URL starting with the root URI becomes absolute under the base URL; other URLs and URLs
   * when no base URL is known stay as they are.
   */
  public static String tryPrependBaseUrl(String url) {
    String base = getBaseUrl();
    if (url == null || base == null) {
      return url;
    }
    String root = getRootURI();
    if (url.startsWith(root)) {
      return base + "/" + url.substring(root.length());
    }
    return url;
  }

  public static String ensureStartsWithoutSlash(String path) {
    int i = 0;
    while (i < path.length() && path.charAt(i) == '/') {
      i++;
    }
    return path.substring(i);
  }

  /**
   * Removes the slashes at both ends.
   */
  public static String trimSlashes(String path) {
    String result = ensureStartsWithoutSlash(path);
    int end = result.length();
    while (end > 0 && result.charAt(end - 1) == '/') {
      end--;
    }
    return result.substring(0, end);
  }

  static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A URL under the root URI, made of path elements (each encoded) and query parameters.
   */
  public static class Url {
    private final List<String> pathElements = new ArrayList<String>();
    private final List<QueryParameter> queryParameters = new ArrayList<QueryParameter>();
    private UrlPrefix urlPrefix = UrlPrefix.CONTEXT_PATH;

    public Url() {
    }

    public Url addPathElements(String... elements) {
      if (elements != null) {
        pathElements.addAll(Arrays.asList(elements));
      }
      return this;
    }

    /**
     * Parameters with a null value are left out.
     */
    public Url addQueryParameters(QueryParameter... parameters) {
      if (parameters != null) {
        for (QueryParameter parameter : parameters) {
          if (parameter != null && parameter.getValue() != null) {
            queryParameters.add(parameter);
          }
        }
      }
      return this;
    }

    public void setUrlPrefix(UrlPrefix urlPrefix) {
      this.urlPrefix = urlPrefix;
    }

    public String getPath() {
      StringBuilder sb = new StringBuilder();
      for (String element : pathElements) {
        if (sb.length() > 0) {
          sb.append('/');
        }
        sb.append(encode(element).replace("+", "%20"));
      }
      return sb.toString();
    }

    /**
     * "name=value&..." with names and values encoded, or "" without parameters.
     */
    public String getQuery() {
      StringBuilder sb = new StringBuilder();
      for (QueryParameter parameter : queryParameters) {
        if (sb.length() > 0) {
          sb.append('&');
        }
        sb.append(encode(parameter.getName())).append('=').append(parameter.isEncode() ? encode(parameter.getValue()) : parameter.getValue());
      }
      return sb.toString();
    }

    public URI toURI() {
      try {
        return new URI(toString());
      } catch (URISyntaxException e) {
        throw new IllegalStateException(e);
      }
    }

    public String toString() {
      String prefix;
      if (urlPrefix == UrlPrefix.BASE_URL && getBaseUrl() != null) {
        prefix = getBaseUrl() + "/";
      } else {
        prefix = getRootURI();
      }
      String query = getQuery();
      return prefix + getPath() + (query.length() == 0 ? "" : "?" + query);
    }
  }
}
