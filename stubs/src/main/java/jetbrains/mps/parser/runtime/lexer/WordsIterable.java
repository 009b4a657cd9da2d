/*
 * Stand-in for the MPS parser runtime (lexer), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.Iterator;
import java.util.List;

/**
 * The characters of the words from {@code from} to {@code to}, both included. With a stop offset
 * the last word is cut after that many characters, so words "In", " ", "Progress" with stop offset
 * 3 give "In Pro".
 */
public class WordsIterable implements CharIterable {
  private final String text;

  public WordsIterable(List<Word> words, int from, int to) {
    this(words, from, to, -1);
  }

  public WordsIterable(List<Word> words, int from, int to, int stopOffset) {
    StringBuilder builder = new StringBuilder();
    int last = Math.min(to, words.size() - 1);
    for (int i = Math.max(0, from); i <= last; i++) {
      String word = words.get(i).getWord();
      if (i == last && stopOffset >= 0 && stopOffset < word.length()) {
        word = word.substring(0, stopOffset);
      }
      builder.append(word);
    }
    this.text = builder.toString();
  }

  public Iterator<Character> iterator() {
    return new CharSequenceIterable(text).iterator();
  }

  @Override
  public String toString() {
    return text;
  }
}
