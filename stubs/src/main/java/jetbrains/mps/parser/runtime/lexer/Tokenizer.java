/*
 * Stand-in for the MPS parser runtime (lexer), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into words: runs of letters, digits and underscores are TOKEN words, runs of white
 * space are SPACE words, and every other character is a SYMBOL word of its own. So "ABC-12 fixed"
 * gives "ABC", "-", "12", " ", "fixed". Joining the words gives the text back, unless spaces are
 * normalized or skipped.
 */
public class Tokenizer {
  private Tokenizer() {
  }

  /**
   * @param normalizeSpaces every run of white space becomes the single word " " (its offsets still
   *                        cover the whole run), as keys are stored in the prefix trees
   * @param skipSpaces      SPACE words are left out of the result
   */
  public static List<Word> toWords(String text, boolean normalizeSpaces, boolean skipSpaces) {
    List<Word> words = new ArrayList<Word>();
    if (text == null) {
      return words;
    }
    int length = text.length();
    int i = 0;
    while (i < length) {
      char c = text.charAt(i);
      int start = i;
      if (Character.isWhitespace(c)) {
        while (i < length && Character.isWhitespace(text.charAt(i))) {
          i++;
        }
        if (!skipSpaces) {
          words.add(new Word(normalizeSpaces ? " " : text.substring(start, i), Word.Type.SPACE, start, i));
        }
      } else if (isTokenChar(c)) {
        while (i < length && isTokenChar(text.charAt(i))) {
          i++;
        }
        words.add(new Word(text.substring(start, i), Word.Type.TOKEN, start, i));
      } else {
        i++;
        words.add(new Word(text.substring(start, i), Word.Type.SYMBOL, start, i));
      }
    }
    return words;
  }

  static boolean isTokenChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }
}
