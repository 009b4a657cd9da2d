/*
 * Serves files from the web application as an HTTP servlet and falls back to a welcome page for
 * directory-like paths. init reads the configuration parameters, resolves the welcome page URL and
 * builds the IndexFileHolder that later supplies the index response. Each request is resolved once
 * into a LookupResult stored on the request, and that object answers both the last-modified query
 * and the GET or HEAD response. Paths with a file extension are looked up through the servlet
 * context, and size and modification time come from the file system or an archive entry when
 * available.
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
    /**
     * Cache-Control value for static files. It is null when the cacheControl parameter is absent,
     * in which case no header is sent.
     */
    private String cacheControl = null;
    private IndexFileHolder indexFileHolder;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        final String welcomePagePath, replacePattern, contextTag, welcomeCacheControl;
        final Boolean cacheIndexPage;

        // init params
        welcomePagePath = getInitParam(WELCOME_PAGE_PARAM, true);
        // A null second argument selects the String overload with default null, so an absent
        // parameter yields null here, just as the boolean overload does below.
        replacePattern = getInitParam(REPLACE_PATTERN_PARAM, null);
        contextTag = getInitParam(CONTEXT_TAG_PARAM, null);

        // An absent parameter gives null, and Boolean.valueOf(null) is false, so welcome page
        // caching stays off unless the value is "true", in any letter case.
        cacheIndexPage = Boolean.valueOf(getInitParam(CACHE_WELCOME_PAGE_PARAM, false));
        this.cacheControl = getInitParam(CACHE_CONTROL_PARAM, false);
        welcomeCacheControl = getInitParam(WELCOME_CACHE_CONTROL_PARAM, false);

        final URL welcomePage = getWelcomePageUrl(welcomePagePath);
        if (welcomePage == null) {
            throw new ServletException("Welcome page is not found in path: " + welcomePagePath);
        }
        // The welcome page gets a Cache-Control value only when caching is enabled:
        // welcomeCacheControl if it is set, otherwise the general cacheControl. With
        // cacheWelcome=false it gets null even if both values are set.
        indexFileHolder = createIndexFileHolder(welcomePage, replacePattern, contextTag, cacheIndexPage ? (welcomeCacheControl == null ? cacheControl : welcomeCacheControl) : null);
    }

    protected IndexFileHolder createIndexFileHolder(URL welcomePage, String replacePattern, String contextTag, String cacheControl) {
        return new IndexFileHolder(welcomePage, replacePattern, contextTag, cacheControl);
    }

    protected URL getWelcomePageUrl(String welcomePagePath) throws ServletException {
        try {
            return getServletContext().getResource(welcomePagePath);
        } catch (MalformedURLException e) {
            throw new ServletException(e);
        }
    }

    private String getInitParam(String paramName, boolean required, String defaultValue) throws ServletException {
        final String parameter = getServletConfig().getInitParameter(paramName);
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

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        lookup(req).service(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // PUT is answered exactly like GET, returning the resource rather than storing anything.
        doGet(req, resp);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // Resource.service checks the method and omits the body for HEAD, so this handler only
        // needs the shared lookup.
        lookup(req).service(req, resp);
    }

    @Override
    protected long getLastModified(HttpServletRequest req) {
        return lookup(req).getLastModified();
    }

    protected LookupResult lookup(HttpServletRequest req) {
        // the servlet calls getLastModified and then doGet, so cache result for request
        LookupResult r = (LookupResult) req.getAttribute("lookupResult");
        // HttpServlet.service calls getLastModified before doGet, so without this request
        // attribute each GET would resolve its path twice.
        if (r == null) {
            r = lookupNoCache(req);
            req.setAttribute("lookupResult", r);
        }
        return r;
    }

    protected LookupResult lookupNoCache(HttpServletRequest req) {
        final String path = ServletUtil.getPath(req);

        // Checked before any resource access, so forbidden paths never reach the servlet context
        // or the index holder.
        if (ServletUtil.isForbidden(path)) return LookupResult.FORBIDDEN;

        // treat files and directories differently
        if (path.endsWith("/") || !isFile(path)) {
            // this is directory, show welcome page
            try {
                // Any failure while building the index response, checked or unchecked, becomes a
                // 500 instead of propagating.
                return indexFileHolder.getIndexResource(req);
            } catch (Exception e) {
                return LookupResult.INTERNAL_SERVER_ERROR;
            }
        }

        // static resource
        final URL url;
        try {
            url = getServletContext().getResource(path);
        } catch (MalformedURLException e) {
            return LookupResult.BAD_REQUEST;
        }

        if (url == null) {
            // cannot find resource
            return LookupResult.NOT_FOUND;
        }

        // determine mimeType from path extension
        final String mimeType = getMimeType(path);

        // try to determine correct resource using getRealPath (only applicable for resources unzipped on file system)
        final File f = getFile(path);
        if (f != null) {
            // getRealPath gave a path that is not a regular file, such as a directory or a missing
            // file, so the request is refused with 403.
            if (!f.isFile()) return LookupResult.FORBIDDEN;

            return new LookupResult.StaticResource(url, f.lastModified(), mimeType, (int) f.length(), cacheControl);
        }
        // no file found, try to extract file from archive (works for both war, jar, zip)
        try {
            // An archive URL opens a JarURLConnection, whose entry supplies the time and size.
            // getJarEntry returns null when the URL names the whole archive rather than an entry.
            final ZipEntry ze = ((JarURLConnection) url.openConnection()).getJarEntry();
            if (ze != null) {
                if (ze.isDirectory()) return LookupResult.FORBIDDEN;
                // ZipEntry reports -1 when the time or size is unknown. The resource treats -1 as
                // unknown and skips Content-Length.
                return new LookupResult.StaticResource(url, ze.getTime(), mimeType, (int) ze.getSize(), cacheControl);
            }
            return new LookupResult.StaticResource(url, mimeType, cacheControl);
        } catch (ClassCastException e) {
            // another (unknown) URL type, but not file, jar, war or zip
            return new LookupResult.StaticResource(url, mimeType, cacheControl);
        } catch (IOException e) {
            return LookupResult.INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * True only when the last dot comes after the last slash. /css/site.css counts as a file,
     * while /v1.2/docs and any path without a dot go to the welcome page.
     */
    private boolean isFile(String path) {
        int dotIndex = path.lastIndexOf(".");
        if (dotIndex <= 0) return false; // no '.' or starts with it
        int p = path.lastIndexOf("/");
        return dotIndex > p;
    }

    private File getFile(String path) {
        final String realpath = getServletContext().getRealPath(path);
        return realpath != null ? new File(realpath) : null;
    }

    protected String getMimeType(String path) {
        final String mimeType = getServletContext().getMimeType(path);
        // Uses the container's extension mapping. An extension it does not know, such as .xyz, is
        // served as application/octet-stream.
        return mimeType == null ? DEFAULT_MIME_TYPE : mimeType;
    }
}
