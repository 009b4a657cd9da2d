// Stand-in for the MPS gtext runtime (jetbrains.mps.gtext.runtime), written from the project's callers.
package jetbrains.mps.gtext.runtime;

public final class BaseHtmlStringUtil {
  private BaseHtmlStringUtil() {
  }

  /**
   * The text escaped for HTML content and attribute values (&amp; &lt; &gt; &quot; &#39;); null
   * gives the empty string.
   */
  public static String html(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder result = null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      String replacement;
      switch (c) {
        case '&':
          replacement = "&amp;";
          break;
        case '<':
          replacement = "&lt;";
          break;
        case '>':
          replacement = "&gt;";
          break;
        case '"':
          replacement = "&quot;";
          break;
        case '\'':
          replacement = "&#39;";
          break;
        default:
          replacement = null;
      }
      if (replacement != null) {
        if (result == null) {
          result = new StringBuilder(text.length() + 16);
          result.append(text, 0, i);
        }
        result.append(replacement);
      } else if (result != null) {
        result.append(c);
      }
    }
    return result == null ? text : result.toString();
  }
}
