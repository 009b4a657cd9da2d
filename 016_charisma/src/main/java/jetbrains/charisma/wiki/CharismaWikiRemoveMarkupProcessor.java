package jetbrains.charisma.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the wiki markup out of a text, by the blocks CharismaWikiProcessorMarkup renders: block
 * tags are dropped and code and noformat text is kept as it is; headings and strong text keep only
 * their text and images are dropped. Issue ids, stack traces and the line breaks stay as they are.
 */
public class CharismaWikiRemoveMarkupProcessor {
  private static final Pattern INLINE = Pattern.compile(CharismaWikiProcessor.IMAGE.pattern() + "|" + CharismaWikiProcessor.STRONG.pattern());

  private final String text;

  public CharismaWikiRemoveMarkupProcessor(String text) {
    this.text = text;
  }

  public String processSafe() {
    String[] lines = CharismaWikiProcessor.lines(text);
    List<String> result = new ArrayList<String>();
    addBlocks(lines, 0, lines.length, result);
    return CharismaWikiProcessor.join(result.toArray(new String[result.size()]), 0, result.size());
  }

  private static void addBlocks(String[] lines, int from, int to, List<String> result) {
    int i = from;
    while (i < to) {
      String line = lines[i];
      Matcher tag = CharismaWikiProcessor.BLOCK_TAG.matcher(line);
      int close = (tag.matches() ? CharismaWikiProcessor.findClosingTag(lines, i + 1, to, tag.group(1)) : -1);
      if (close >= 0) {
        // A tag without its closing tag is left as text.
        if ("quote".equals(tag.group(1))) {
          addBlocks(lines, i + 1, close, result);
        } else {
          for (int j = i + 1; j < close; j++) {
            result.add(lines[j]);
          }
        }
        i = close + 1;
        continue;
      }
      Matcher heading = CharismaWikiProcessor.HEADING.matcher(line);
      StringBuilder plain = new StringBuilder();
      appendText((heading.matches() ? heading.group(2) : line), plain);
      result.add(plain.toString());
      i++;
    }
  }

  private static void appendText(String line, StringBuilder out) {
    Matcher matcher = INLINE.matcher(line);
    int pos = 0;
    while (matcher.find(pos)) {
      out.append(line, pos, matcher.start());
      // An image (group 1) leaves nothing; strong text (group 2) leaves its own text.
      if (matcher.group(2) != null) {
        appendText(matcher.group(2), out);
      }
      pos = matcher.end();
    }
    out.append(line, pos, line.length());
  }
}
