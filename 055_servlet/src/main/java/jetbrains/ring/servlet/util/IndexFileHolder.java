/*
 * Serves one IndexResource per servlet path, each built from the same URL, replace pattern,
 * context tag and cache-control value, and caches them in a concurrent map. Each lookup first asks
 * the invalidation policy whether the source changed, and if so clears the whole cache so entries
 * are rebuilt with the new last-modified time.
 */
package jetbrains.ring.servlet.util;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import jetbrains.ring.servlet.LookupResult.IndexResource;

public class IndexFileHolder {

  private final URL url;
  private final String replacePattern;
  private final String contextTag;
  private final String cacheControl;
  private final ConcurrentHashMap<String, IndexResource> path2index = new ConcurrentHashMap<>(1);
  private final InvalidationPolicy invalidationPolicy;

  public IndexFileHolder(URL url, String replacePattern, String contextTag, String cacheControl) {
    this(url, replacePattern, contextTag, cacheControl, new InvalidationPolicy.NeverInvalidationPolicy());
  }

  public IndexFileHolder(URL url, String replacePattern, String contextTag, String cacheControl, InvalidationPolicy policy) {
    this.url = url;
    this.replacePattern = replacePattern;
    this.contextTag = contextTag;
    this.cacheControl = cacheControl;
    invalidationPolicy = policy;
  }

  public IndexResource getIndexResource(HttpServletRequest request) throws IOException {
    return getIndexResource(ServletUtil.getServletPath(request));
  }

  protected IndexResource getIndexResource(String path) throws IOException {
    // Must run before the map lookup, because it may clear the map and the new resource needs the
    // fresh time.
    long lastModified = getLastModified();
    IndexResource resource = path2index.get(path);
    if (resource == null) {
      IndexResource res = new IndexResource(url, lastModified, replacePattern, contextTag, path);
      res.setCacheControl(cacheControl);
      // putIfAbsent makes racing threads agree on one instance per path; the loser's newly built
      // resource is discarded.
      resource = path2index.putIfAbsent(path, res);
      if (resource == null) {
        resource = res;
      }
    }
    return resource;
  }

  protected long getLastModified() {
    // Checked before lastModified, which would store the new time and hide the change.
    if (invalidationPolicy.isModified()) {
      path2index.clear();
    }
    return invalidationPolicy.lastModified();
  }

}
