/*
 * Stand-in for the MPS parser runtime (lexer), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.List;

/**
 * One piece of a tokenized text: a run of letters and digits (TOKEN), a run of white space (SPACE)
 * or a single other character (SYMBOL), with its character offsets in the text. The end offset is
 * exclusive.
 */
public class Word {
  public enum Type {
    TOKEN,
    SPACE,
    SYMBOL
  }

  private final String word;
  private final Type type;
  private final int startOffset;
  private final int endOffset;

  public Word(String word, Type type, int startOffset, int endOffset) {
    this.word = word;
    this.type = type;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public String getWord() {
    return word;
  }

  public Type getType() {
    return type;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  @Override
  public String toString() {
    return word;
  }

  /**
   * Text of the words from {@code from} to the last word.
   */
  public static String toString(List<Word> words, int from) {
    return toString(words, from, words.size() - 1);
  }

  /**
   * Text of the words from {@code from} to {@code to}, both included. An empty range gives "".
   */
  public static String toString(List<Word> words, int from, int to) {
    StringBuilder result = new StringBuilder();
    int last = Math.min(to, words.size() - 1);
    for (int i = Math.max(0, from); i <= last; i++) {
      result.append(words.get(i).getWord());
    }
    return result.toString();
  }

  /**
   * Texts of the words from {@code from} to {@code to}, both included, one array element per word.
   */
  public static String[] toStrings(List<Word> words, int from, int to) {
    int first = Math.max(0, from);
    int last = Math.min(to, words.size() - 1);
    if (last < first) {
      return new String[0];
    }
    String[] result = new String[last - first + 1];
    for (int i = first; i <= last; i++) {
      result[i - first] = words.get(i).getWord();
    }
    return result;
  }
}
