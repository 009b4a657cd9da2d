// Stand-in for the webr web framework's JavaScript escaping, written from the project's callers.
package jetbrains.mps.webr.javascript.runtime.escape;

/**
 * Escapes text written between the quotes of a JavaScript string literal (single or double),
 * also inside an HTML script element.
 */
public class JsStringUtil {
  private JsStringUtil() {
  }

  /**
   * Null gives "".
   */
  public static String stringLiteral(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        case '\b':
          sb.append("\\b");
          break;
        case '\f':
          sb.append("\\f");
          break;
        case '<':
          // keeps "</script>" and "<!--" from ending the script element
          sb.append("\\u003C");
          break;
        case '>':
          sb.append("\\u003E");
          break;
        case '\u2028':
          sb.append("\\u2028");
          break;
        case '\u2029':
          sb.append("\\u2029");
          break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04X", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  public static String stringLiteral(Object value) {
    return value == null ? "" : stringLiteral(value.toString());
  }
}
