/*
 * Serves static resources from the servlet context. Each GET, HEAD or PUT is resolved once into a
 * LookupResult, which both writes the response and supplies the last-modified time. Paths ending
 * in "/" or lacking an extension in their last segment get the welcome page from an
 * IndexFileHolder built in init. Other paths resolve to a disk file, a jar entry or a plain URL,
 * and forbidden, missing, malformed or unreadable ones map to fixed results. init must run before
 * any request, since it sets cacheControl and indexFileHolder.
 */
package jetbrains.ring.servlet;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.IndexFileHolder;
import jetbrains.ring.servlet.util.ServletUtil;

public class StaticServlet extends HttpServlet {

  public static final String WELCOME_PAGE_PARAM = "welcomePage";
  public static final String REPLACE_PATTERN_PARAM = "replacePattern";
  public static final String CONTEXT_TAG_PARAM = "contextTag";
  public static final String CACHE_CONTROL_PARAM = "cacheControl";
  public static final String CACHE_WELCOME_PAGE_PARAM = "cacheWelcome";
  public static final String WELCOME_CACHE_CONTROL_PARAM = "welcomeCacheControl";


  private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  private String cacheControl = null;
  private IndexFileHolder indexFileHolder;


  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String welcomePagePath = getInitParam(WELCOME_PAGE_PARAM, true);
    final String replacePattern = getInitParam(REPLACE_PATTERN_PARAM, null);
    final String contextTag = getInitParam(CONTEXT_TAG_PARAM, null);
    // A missing cacheWelcome parameter gives Boolean.valueOf(null), which is false.
    Boolean cacheIndexPage = Boolean.valueOf(getInitParam(CACHE_WELCOME_PAGE_PARAM, false));
    cacheControl = getInitParam(CACHE_CONTROL_PARAM, false);
    String welcomeCacheControl = getInitParam(WELCOME_CACHE_CONTROL_PARAM, false);

    // Setting welcomeCacheControl alone turns welcome-page caching on, even when cacheWelcome is
    // "false".
    if (welcomeCacheControl != null) cacheIndexPage = true;

    final URL welcomePage = getWelcomePageUrl(welcomePagePath);
    if (welcomePage == null) {
      throw new ServletException("Welcome page is not found in path: " + welcomePagePath);
    }
    // The welcome page's cache control is null when caching is off. Otherwise it is
    // welcomeCacheControl, falling back to the general cacheControl: with cacheWelcome=true and
    // only cacheControl="max-age=60", the holder gets "max-age=60".
    indexFileHolder = createIndexFileHolder(
        welcomePage,
        replacePattern,
        contextTag,
        cacheIndexPage.booleanValue() ?
          welcomeCacheControl == null ? cacheControl : welcomeCacheControl
          : null
    );

  }

  /**
   * Overridable factory, so a subclass can supply its own holder.
   */
  protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
    return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl);
  }

  protected URL getWelcomePageUrl(String welcomePagePath) throws ServletException {
    try {
      // Returns null when nothing exists at the path, and init turns that into a ServletException.
      URL welcomePage = getServletContext().getResource(welcomePagePath);
      return welcomePage;
    } catch (MalformedURLException e) {
      throw new ServletException(e);
    }
  }

  /**
   * Returns the parameter when present. Otherwise it throws if the parameter is required, or
   * returns defaultValue.
   */
  private String getInitParam(String paramName, boolean required, String defaultValue) throws ServletException {
    String parameter = getServletConfig().getInitParameter(paramName);
    if (parameter == null) {
      if (required) {
        throw new ServletException("Servlet init parameter '" + paramName + "' is required");
      }
      return defaultValue;
    }
    return parameter;
  }

  private String getInitParam(String paramName, boolean required) throws ServletException {
    return getInitParam(paramName, required, null);
  }

  private String getInitParam(String paramName, String defaultValue) throws ServletException {
    return getInitParam(paramName, false, defaultValue);
  }


  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    lookup(req).service(req, resp);
  }

  protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    // PUT is handled exactly like GET.
    doGet(req, resp);
  }

  protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
    lookup(req).service(req, resp);
  }

  /**
   * The container calls this before doGet for conditional requests. The cached lookup lets the
   * following service call reuse it.
   */
  protected long getLastModified(HttpServletRequest req) {
    return lookup(req).getLastModified();
  }

  // the result is cached in a request attribute so getLastModified and service share one lookup
  protected LookupResult lookup(HttpServletRequest req) {
    LookupResult r = (LookupResult)req.getAttribute("lookupResult");
    if (r == null) {
      r = lookupNoCache(req);
      req.setAttribute("lookupResult", r);
    }

    return r;
  }


  protected LookupResult lookupNoCache(HttpServletRequest req) {
    String path = ServletUtil.getPath(req);

    if (ServletUtil.isForbidden(path)) {
      return LookupResult.FORBIDDEN;
    }

    // A directory-like or extensionless path gets the welcome page instead of a file lookup.
    if (path.endsWith("/") || !isFile(path)) {
      try {
        return indexFileHolder.getIndexResource(req);
      } catch (Exception e) {
        // Any failure inside the holder becomes a 500 result rather than propagating.
        return LookupResult.INTERNAL_SERVER_ERROR;
      }
    }

    URL url;
    try {
      url = getServletContext().getResource(path);
    } catch (MalformedURLException e) {
      return LookupResult.BAD_REQUEST;
    }

    if (url == null) {
      return LookupResult.NOT_FOUND;
    }

    String mimeType = getMimeType(path);
    // getRealPath gives null when the resource has no filesystem location, for example inside a
    // jar, which leads to the jar branch below.
    File f = getFile(path);

    if (f != null) {
      // An existing path that is not a regular file, such as a directory, is refused.
      if (!f.isFile()) return LookupResult.FORBIDDEN;
      return new LookupResult.FileResource(url, f, mimeType, cacheControl);
    }

    JarURLConnection c;
    try {
      // The cast fails for non-jar URLs, and the catch below serves those without size or
      // timestamp.
      c = (JarURLConnection)url.openConnection();
      ZipEntry ze = c.getJarEntry();
      if (ze != null) {
        // Jar directories are refused, matching the filesystem directory case.
        if (ze.isDirectory()) return LookupResult.FORBIDDEN;
        return new LookupResult.StaticResource(url, ze.getTime(), mimeType, ze.getSize(), cacheControl);
      }

      return new LookupResult.StaticResource(url, mimeType, cacheControl);
    } catch (ClassCastException cce) {
      // not a jar resource
      return new LookupResult.StaticResource(url, mimeType, cacheControl);
    } catch (IOException e) {
      return LookupResult.INTERNAL_SERVER_ERROR;
    }


  }

  /**
   * Compares the last dot with the last slash: "/app/main.js" has its dot at 9 after its slash at
   * 4, giving true. "/v1.2/page" has its dot at 3 before its slash at 5, giving false. A dot at
   * index 0 or no dot also gives false.
   */
  private boolean isFile(String path) {
    int dotIndex = path.lastIndexOf(".");
    if (dotIndex <= 0) return false;
    int p = path.lastIndexOf("/");
    return dotIndex > p;
  }


  private File getFile(String path) {
    String realpath = getServletContext().getRealPath(path);
    return realpath != null ? new File(realpath) : null;
  }



  protected String getMimeType(String path) {
    String mimeType = getServletContext().getMimeType(path);

    // Unknown extensions fall back to application/octet-stream.
    return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
  }

}
