package jetbrains.charisma.wiki;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.webr.wiki.processor.runtime.IWikiProcessor;

/**
 * Makes the processors of the tracker's wiki markup: one that renders a text as HTML and one that
 * takes the markup out of a text. The syntax is shared by both.
 */
public class CharismaWikiProcessor {
  private static final CharismaWikiProcessor INSTANCE = new CharismaWikiProcessor();

  /**
   * "{quote}", "{code}" and "{noformat}" each stand alone on a line and open or close a block.
   */
  static final Pattern BLOCK_TAG = Pattern.compile("\\s*\\{(quote|code|noformat)\\}\\s*");
  /**
   * "=Heading=" on a line of its own; the number of "=" on each side is the level.
   */
  static final Pattern HEADING = Pattern.compile("\\s*(={1,6})\\s*(\\S.*?)\\s*\\1\\s*");
  /**
   * "!Image.png!": an image name or URL between two "!", with no blank at either end.
   */
  static final Pattern IMAGE = Pattern.compile("!([^\\s!]|[^\\s!][^!]*[^\\s!])!");
  /**
   * "*Strong*": text between two "*", with no blank at either end.
   */
  static final Pattern STRONG = Pattern.compile("\\*([^\\s*]|[^\\s*][^*]*[^\\s*])\\*");
  /**
   * An issue id, as in "ABC-12": a key of letters, digits or underscores, a hyphen and a number,
   * not glued to a word before it.
   */
  static final Pattern ISSUE_ID = Pattern.compile("(?<![a-zA-Z0-9_])[a-zA-Z0-9_]+-[0-9]+");
  /**
   * The first line of a stack trace: a qualified exception or error class name, optionally after
   * "Exception in thread ...".
   */
  static final Pattern TRACE_HEAD = Pattern.compile("\\s*(Exception in thread \"[^\"]*\"\\s+)?([a-zA-Z_$][\\w$]*\\.)+[\\w$]*(Exception|Error|Throwable)\\b.*");
  /**
   * The lines that continue a stack trace: frames, "... 3 more", and the heads of causes and
   * suppressed exceptions.
   */
  static final Pattern TRACE_LINE = Pattern.compile("\\s+at\\s+\\S.*|\\s*\\.\\.\\.\\s*\\d+\\s+more\\s*|\\s*(Caused by|Suppressed):\\s.*");

  public static CharismaWikiProcessor getInstance() {
    return INSTANCE;
  }

  /**
   * The processor that renders the text as HTML; its settings are made on the returned
   * CharismaWikiProcessorMarkup before it runs.
   */
  public IWikiProcessor createProcessor(String text) {
    return new CharismaWikiProcessorMarkup(text);
  }

  /**
   * The processor that gives the plain text of the markup.
   */
  public CharismaWikiRemoveMarkupProcessor createRemoveMarkupProcessor(String text) {
    return new CharismaWikiRemoveMarkupProcessor(text);
  }

  /**
   * Whether an issue id matched at [start, end) stands on its own: no letter or digit follows it,
   * and a dot follows it only at a sentence end ("ABC-12." but not "ABC-12.5").
   */
  static boolean isIssueIdEnd(String text, int end) {
    if (end >= text.length()) {
      return true;
    }
    char next = text.charAt(end);
    if (Character.isLetterOrDigit(next)) {
      return false;
    }
    if (next == '.') {
      return end + 1 >= text.length() || !(Character.isLetterOrDigit(text.charAt(end + 1)));
    }
    return true;
  }

  /**
   * The line in [from, to) that closes the block tag of this name, or -1.
   */
  static int findClosingTag(String[] lines, int from, int to, String name) {
    for (int i = from; i < to; i++) {
      Matcher tag = CharismaWikiProcessor.BLOCK_TAG.matcher(lines[i]);
      if (tag.matches() && name.equals(tag.group(1))) {
        return i;
      }
    }
    return -1;
  }

  static String join(String[] lines, int from, int to) {
    StringBuilder result = new StringBuilder();
    for (int i = from; i < to; i++) {
      if (i > from) {
        result.append("\n");
      }
      result.append(lines[i]);
    }
    return result.toString();
  }

  static String[] lines(String text) {
    return text.split("\r\n|\n|\r", -1);
  }
}
