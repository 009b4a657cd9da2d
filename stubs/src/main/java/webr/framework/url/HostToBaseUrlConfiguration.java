// Stand-in for the webr web framework's URL configuration, written from the project's callers.
package webr.framework.url;

import java.util.HashMap;
import java.util.Map;

/**
 * The base URL the application is reached at (scheme, host, port and context, without the final
 * slash), used for absolute links made outside a request or when the request's own host is not
 * the one users see. A base URL can be set per request host; the default applies to the others.
 */
public class HostToBaseUrlConfiguration {
  private static volatile HostToBaseUrlConfiguration instance;

  private volatile String defaultBaseUrl;
  private Map<String, String> hostToBaseUrl = new HashMap<String, String>();

  public HostToBaseUrlConfiguration() {
    instance = this;
  }

  /**
   * The configuration bean created last, or null.
   */
  public static HostToBaseUrlConfiguration getInstance() {
    return instance;
  }

  public String getDefaultBaseUrl() {
    return defaultBaseUrl;
  }

  public void setDefaultBaseUrl(String defaultBaseUrl) {
    this.defaultBaseUrl = defaultBaseUrl == null ? null : UrlUtil.trimSlashes(defaultBaseUrl);
  }

  public void setHostToBaseUrl(Map<String, String> hostToBaseUrl) {
    this.hostToBaseUrl = new HashMap<String, String>(hostToBaseUrl);
  }

  /**
   * The base URL for a request to this host, or the default.
   */
  public String getBaseUrl(String host) {
    String url = host == null ? null : hostToBaseUrl.get(host);
    return url != null ? UrlUtil.trimSlashes(url) : defaultBaseUrl;
  }
}
