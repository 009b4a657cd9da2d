// Stand-in for the webr web framework's responses, written from the project's callers.
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.cache.CacheControlUtil;

import webr.framework.runtime.response.ResponseAction;

/**
 * Makes the usual answers: not found, forbidden, a file download.
 */
public class ResponseFactory {
  private static final ResponseFactory INSTANCE = new ResponseFactory();
  /**
   * Patterns of MIME types that are always sent as an attachment unless the file is trusted,
   * because a browser showing them inline could run their scripts in the application's origin.
   */
  private static final List<Pattern> attachmentMimeTypes = new CopyOnWriteArrayList<Pattern>();

  protected ResponseFactory() {
  }

  public static ResponseFactory getInstance() {
    return INSTANCE;
  }

  public static JsResponseFactory getJsResponseFactory() {
    return JsResponseFactory.getJsResponseFactory();
  }

  /**
   * Adds a MIME type pattern (a regular expression, matched ignoring case) to those sent as an
   * attachment.
   */
  public static void setMimeForContentDispositionAttachment(String mimeTypePattern) {
    attachmentMimeTypes.add(Pattern.compile(mimeTypePattern, Pattern.CASE_INSENSITIVE));
  }

  static boolean isAttachmentMimeType(String mimeType) {
    if (mimeType == null) {
      return false;
    }
    String bare = mimeType.split(";")[0].trim();
    for (Pattern pattern : attachmentMimeTypes) {
      if (pattern.matcher(bare).matches()) {
        return true;
      }
    }
    return false;
  }

  public ResponseAction getNotFoundResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_NOT_FOUND, message);
  }

  public ResponseAction getForbiddenResponse(String message) {
    return getErrorResponse(HttpServletResponse.SC_FORBIDDEN, message);
  }

  public ResponseAction getErrorResponse(final int status, final String message) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write(message == null ? "" : message);
        writer.flush();
      }
    };
  }

  /**
   * Sends the stream as a file. Shown inline when asked and when its type is safe or the file
   * trusted, else as an attachment; cacheable for the client.
   */
  public ResponseAction getSendFileResponse(final String mimeType, final String fileName, final InputStream content, final boolean inline, final long size, final boolean trusted) {
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws Exception {
        boolean asAttachment = !inline || (!trusted && isAttachmentMimeType(mimeType));
        response.setContentType(mimeType == null ? "application/octet-stream" : mimeType);
        if (size >= 0) {
          response.setHeader("Content-Length", Long.toString(size));
        }
        response.setHeader("Content-Disposition", (asAttachment ? "attachment" : "inline") + "; filename*=UTF-8''" + encodeFileName(fileName));
        response.setHeader("X-Content-Type-Options", "nosniff");
        CacheControlUtil.setHeaders(response, true);
        OutputStream out = response.getOutputStream();
        try {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = content.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
          }
          out.flush();
        } finally {
          content.close();
        }
      }
    };
  }

  private static String encodeFileName(String fileName) throws UnsupportedEncodingException {
    return URLEncoder.encode(fileName == null ? "file" : fileName, "UTF-8").replace("+", "%20");
  }
}
