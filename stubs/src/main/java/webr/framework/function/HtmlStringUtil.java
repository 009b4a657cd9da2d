// Stand-in for the webr web framework's escaping, written from the project's callers.
package webr.framework.function;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

/**
 * Escapes text written into HTML.
 */
public class HtmlStringUtil {
  public enum EscapeKind {
    /**
     * As HTML text or a quoted attribute value.
     */
    ESCAPE_HTML,
    /**
     * As the content of a JavaScript string literal.
     */
    ESCAPE_STRING_LITERAL,
    /**
     * Unchanged.
     */
    NONE
  }

  private HtmlStringUtil() {
  }

  /**
   * The text with &amp;, &lt;, &gt;, " and ' replaced by their entities; null gives "".
   */
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      String entity;
      switch (c) {
        case '&':
          entity = "&amp;";
          break;
        case '<':
          entity = "&lt;";
          break;
        case '>':
          entity = "&gt;";
          break;
        case '"':
          entity = "&quot;";
          break;
        case '\'':
          entity = "&#39;";
          break;
        default:
          entity = null;
      }
      if (entity != null) {
        if (sb == null) {
          sb = new StringBuilder(text.length() + 16);
          sb.append(text, 0, i);
        }
        sb.append(entity);
      } else if (sb != null) {
        sb.append(c);
      }
    }
    return sb == null ? text : sb.toString();
  }

  public static String html(Object value) {
    return value == null ? "" : html(value.toString());
  }

  public static String escape(String text, EscapeKind kind) {
    switch (kind) {
      case ESCAPE_HTML:
        return html(text);
      case ESCAPE_STRING_LITERAL:
        return JsStringUtil.stringLiteral(text);
      default:
        return text;
    }
  }
}
