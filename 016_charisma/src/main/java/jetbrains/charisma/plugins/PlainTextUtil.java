package jetbrains.charisma.plugins;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The "plainTextUtil" bean. Line breaks, paragraphs, headings, list items, table rows and other
 * blocks become new lines; every other tag is dropped; scripts and styles are dropped with their
 * content; character references are decoded. Spaces inside a line collapse to one, and no more than
 * one empty line is kept between blocks.
 */
public class PlainTextUtil implements IPlainTextUtil {
  private static final Pattern HIDDEN = Pattern.compile("<(script|style)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
  private static final Pattern LINK = Pattern.compile("<a\\b[^>]*?\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))[^>]*>(.*?)</a\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern LINE_BREAK = Pattern.compile("<br\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern LIST_ITEM = Pattern.compile("<li\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern BLOCK = Pattern.compile("</?(p|div|h[1-6]|ul|ol|tr|table|pre|blockquote|hr|dl|dt|dd)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern CELL_END = Pattern.compile("</t[dh]\\s*>", Pattern.CASE_INSENSITIVE);
  private static final Pattern TAG = Pattern.compile("<[^>]*>");
  private static final Pattern SPACES = Pattern.compile("[ \\t\\x0B\\f\\u00A0]+");
  private static final Pattern EMPTY_LINES = Pattern.compile("\\n{3,}");

  public PlainTextUtil() {
  }

  /**
   * As toPlainText(html, true).
   */
  public String toPlainText(String html) {
    return toPlainText(html, true);
  }

  /**
   * With showLinks, a link is written as its text followed by its address in angle brackets
   * (unless the text is the address); without it, only the text of a link is kept.
   */
  public String toPlainText(String html, boolean showLinks) {
    if (html == null) {
      return null;
    }
    String text = html.replace("\r\n", "\n").replace('\r', '\n');
    text = HIDDEN.matcher(text).replaceAll("");
    text = COMMENT.matcher(text).replaceAll("");
    text = replaceLinks(text, showLinks);
    // New lines in the source are layout only, as in a browser.
    text = text.replace('\n', ' ');
    text = LINE_BREAK.matcher(text).replaceAll("\n");
    text = LIST_ITEM.matcher(text).replaceAll("\n- ");
    text = BLOCK.matcher(text).replaceAll("\n");
    text = CELL_END.matcher(text).replaceAll(" ");
    text = TAG.matcher(text).replaceAll("");
    text = StringEscapeUtils.unescapeHtml(text);
    text = SPACES.matcher(text).replaceAll(" ");
    StringBuilder result = new StringBuilder(text.length());
    for (String line : text.split("\n", -1)) {
      if (result.length() > 0) {
        result.append('\n');
      }
      result.append(line.trim());
    }
    text = EMPTY_LINES.matcher(result.toString()).replaceAll("\n\n");
    return text.trim();
  }

  private static String replaceLinks(String text, boolean showLinks) {
    Matcher m = LINK.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String href = m.group(1) != null ? m.group(1) : (m.group(2) != null ? m.group(2) : m.group(3));
      String content = m.group(4);
      String replacement = content;
      if (showLinks && href != null && href.length() > 0 && !href.startsWith("#") && !href.startsWith("javascript:")) {
        String contentText = StringEscapeUtils.unescapeHtml(TAG.matcher(content).replaceAll("")).trim();
        String address = StringEscapeUtils.unescapeHtml(href);
        if (!contentText.equals(address)) {
          // escaped, so that the tag removal below keeps the brackets
          replacement = content + " &lt;" + StringEscapeUtils.escapeHtml(address) + "&gt;";
        }
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
