/*
 * Models the outcome of resolving a request path as an object that writes its own HTTP response
 * and reports a last-modified time. Error results send a status code with a message. Resource
 * results set status 200, the content type, an optional Cache-Control header and a length when it
 * is known, then write a body unless the request is HEAD. StaticResource streams bytes from its
 * URL on each request. IndexResource reads and rewrites its page once, when it is constructed, and
 * replays the stored bytes.
 */
package jetbrains.ring.servlet;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.ring.servlet.util.ContextReplacer;

public interface LookupResult {
    /**
     * These are shared instances with no per-request state, so one object can be returned for
     * every request that fails in that way.
     */
    Error FORBIDDEN = new Error(403, "Forbidden");
    Error BAD_REQUEST = new Error(400, "Malformed path");
    Error NOT_FOUND = new Error(404, "Not found");
    Error INTERNAL_SERVER_ERROR = new Error(500, "Internal server error");

    void service(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    long getLastModified();

    public class Error implements LookupResult {
        protected final int statusCode;
        protected final String message;

        public Error(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }

        @Override
        public long getLastModified() {
            // -1 tells HttpServlet that the time is unknown, so an error response is never turned
            // into a 304 by a conditional GET.
            return -1;
        }

        @Override
        public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.sendError(statusCode, message);
        }
    }

    abstract class Resource implements LookupResult {
        protected static final int DEFAULT_BUFFER_SIZE = 4096;
        private static final String CACHE_CONTROL_HEADER = "Cache-Control";
        protected final long lastModified;
        protected final String mimeType;
        /**
         * Not final, so subclasses can set it after calling super; null means no Cache-Control
         * header is sent.
         */
        protected String cacheControl;

        public Resource(long lastModified, String mimeType) {
            this.lastModified = lastModified;
            this.mimeType = mimeType;
        }

        public void setCacheControl(String cacheControl) {
            this.cacheControl = cacheControl;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        private void setHeaders(HttpServletResponse resp) throws IOException {
            resp.setStatus(200);
            resp.setContentType(mimeType);
            if (cacheControl != null) resp.setHeader(CACHE_CONTROL_HEADER, cacheControl);

            int len = getContentLength();
            // A negative length, such as the -1 that StaticResource uses when the size is unknown,
            // leaves Content-Length unset and lets the container frame the body.
            if (len >= 0) resp.setContentLength(len);
        }

        protected abstract int getContentLength() throws IOException;

        private void respondGet(HttpServletResponse resp) throws IOException {
            final OutputStream os = resp.getOutputStream();
            try {
                copy(os);
            } finally {
                // The output stream is closed even if copy fails, which ends the response after
                // the body.
                os.close();
            }
        }

        protected abstract void copy(OutputStream out) throws IOException;

        @Override
        public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            setHeaders(resp);
            // Headers are always set before any body bytes. HEAD receives the same headers,
            // including Content-Length, but no body.
            if (!req.getMethod().equalsIgnoreCase("HEAD")) respondGet(resp);
        }
    }

    public class StaticResource extends Resource {
        protected final int contentLength;
        private final URL url;

        public StaticResource(URL url, long lastModified, String mimeType, int contentLength, String cacheControl) {
            super(lastModified, mimeType);
            this.contentLength = contentLength;
            setCacheControl(cacheControl);
            this.url = url;
        }

        public StaticResource(URL url, String mimeType, String cacheControl) {
            // -1 for both time and length marks them as unknown, so no Content-Length is sent and
            // getLastModified reports no time.
            this(url, -1, mimeType, -1, cacheControl);
        }

        @Override
        protected int getContentLength() throws IOException {
            return contentLength;
        }

        @Override
        protected void copy(OutputStream out) throws IOException {
            // The URL is opened again for each request, so the bytes are read at serve time even
            // though length and time were captured when the lookup ran.
            InputStream is = url.openStream();
            try {
                copy(out, is);
            } finally {
                is.close();
            }
        }

        protected static void copy(OutputStream os, InputStream is) throws IOException {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while (-1 != (n = is.read(buffer)))
                os.write(buffer, 0, n);
        }
    }

    public class IndexResource extends Resource {
        private static final Charset UTF_CHARSET = Charset.forName("UTF-8");
        // class load time, truncated to whole seconds
        private static final long LAST_MODIFIED = (System.currentTimeMillis() / 1000) * 1000;
        private final URL url;
        private final String replacePattern;
        private final String contextTag;
        private final byte[] content;

        public IndexResource(URL url, String replacePattern, String contextTag, String contextPath) throws IOException {
            this(url, LAST_MODIFIED, replacePattern, contextTag, contextPath);
        }

        public IndexResource(URL url, long lastModified, String replacePattern, String contextTag, String contextPath) throws IOException {
            // A negative time such as -1 falls back to the class load time. With that time
            // truncated to seconds, 12345 ms becomes 12000, so the index page always reports a
            // usable value.
            super(lastModified >= 0 ? lastModified : LAST_MODIFIED, "text/html");
            this.url = url;
            this.replacePattern = replacePattern;
            this.contextTag = contextTag;
            // This must run after url, replacePattern and contextTag are assigned, because
            // loadFileAndPreprocess reads them. The page is rendered once per instance for the
            // given context path.
            this.content = loadFileAndPreprocess(contextPath).getBytes(UTF_CHARSET);
        }

        @Override
        protected int getContentLength() throws IOException {
            // Counts encoded bytes, not characters: a page that holds 'é' adds 2 to the length,
            // because content was encoded as UTF-8.
            return content.length;
        }

        @Override
        protected void copy(OutputStream out) throws IOException {
            out = new BufferedOutputStream(out, DEFAULT_BUFFER_SIZE);
            try {
                out.write(content);
            } finally {
                // Closing the buffer flushes it and also closes the response stream it wraps.
                out.close();
            }
        }

        private String loadFileAndPreprocess(String contextPath) throws IOException {
            final InputStream iStream = url.openStream();
            try {
                // load index page and replace content;
                StringWriter writer = new StringWriter(DEFAULT_BUFFER_SIZE);
                String indexPageContent = null;
                try {
                    copy(writer, new InputStreamReader(iStream, UTF_CHARSET));
                    indexPageContent = writer.toString();
                } finally {
                    writer.close();
                }
                // String.replace swaps every literal occurrence, not regex matches. With pattern
                // %CTX% and context /app, href=%CTX%/x becomes href=/app/x. This step runs before
                // the tag replacement.
                if (replacePattern != null) indexPageContent = indexPageContent.replace(replacePattern, contextPath);
                if (contextTag != null) {
                    final ContextReplacer r = new ContextReplacer(contextTag, contextPath);
                    indexPageContent = r.replaceAll(indexPageContent);
                }
                return indexPageContent;
            } finally {
                iStream.close();
            }
        }

        protected static void copy(Writer writer, Reader reader) throws IOException {
            char[] buffer = new char[DEFAULT_BUFFER_SIZE];
            int n = 0;
            while (-1 != (n = reader.read(buffer)))
                writer.write(buffer, 0, n);
        }
    }
}
