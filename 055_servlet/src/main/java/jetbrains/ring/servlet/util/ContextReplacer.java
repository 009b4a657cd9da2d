/*
 * Rewrites root-relative src and href links so they carry a servlet context path, but only inside
 * regions bracketed by HTML comment markers named after a tag. replaceAll installs a fresh buffer
 * with setBuilder and runs replace, which copies text outside the regions unchanged and passes
 * each region through replaceTagContent.
 */
package jetbrains.ring.servlet.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextReplacer {
  /**
   * Group 2 is everything up to and including the opening quote of a src or href attribute, and
   * group 4 is the value from its leading slash through the closing quote, so only values starting
   * with / match.
   */
  public static final Pattern LINK_BEGIN_PATTERN = Pattern.compile("((.+?(src|href)=[\"'])(/[^\"']*?[\"']))", Pattern.CASE_INSENSITIVE);
  static final String COMMENT_TAG_START = "<!-- ";
  static final String COMMENT_TAG_END = " -->";

  private final String startTag;
  private final String endTag;
  private final String contextPath;

  private StringBuilder builder;


  public ContextReplacer(String tagName, String contextPath) {
    this.contextPath = contextPath;
    // For tag "app" the markers are "<!-- app -->" and "<!-- endapp -->".
    startTag = COMMENT_TAG_START + tagName + COMMENT_TAG_END;
    endTag = COMMENT_TAG_START + "end" + tagName + COMMENT_TAG_END;
  }

  public void setBuilder(StringBuilder builder) {
    this.builder = builder;
  }

  private void replace(final String content) {
    if (content == null) {
      return;
    }

    final int length = content.length();
    if (length == 0) {
      return;
    }

    int start, end;
    int idx = 0;
    int startTagLength = startTag.length();
    int endTagLength = endTag.length();
    start = content.indexOf(startTag);
    while (start >= 0) {
      end = content.indexOf(endTag, idx);
      // The end marker is searched from the previous region's end, so a missing end marker gives
      // -1, and an end before the start marker means the markers are unbalanced; both cases throw.
      if (end < start) {
        throw new RuntimeException("Invalid context tag at " + "index: [" + start + ":" + end + "] Parsed: " + content.substring(0, start));
      }
      builder.append(content.substring(idx, start));
      // Both markers are dropped from the output, and only the text between them is rewritten and
      // appended.
      String tagContent = content.substring(start + startTagLength, end);
      builder.append(replaceTagContent(tagContent));
      idx = end + endTagLength;
      start = content.indexOf(startTag, idx);
    }
    builder.append(content.substring(idx, length));
  }

  public String replaceAll(String content) {
    final StringBuilder stringBuilder = new StringBuilder();
    setBuilder(stringBuilder);
    replace(content);
    return stringBuilder.toString();
  }

  protected String replaceTagContent(String content) {
    Matcher m = LINK_BEGIN_PATTERN.matcher(content);
    StringBuffer buffer = new StringBuffer();
    while(m.find()) {
      // With contextPath "/ctx", ` <img src="/a.png">` becomes ` <img src="/ctx/a.png">`, and the
      // lazy prefix needs at least one character before the attribute name.
      m.appendReplacement(buffer, "$2" + contextPath + "$4");
    }
    m.appendTail(buffer);
    return buffer.toString();
  }
}
