/*
 * Stand-in for the MPS parser runtime (lexer), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The characters of a char sequence; a null sequence has none.
 */
public class CharSequenceIterable implements CharIterable {
  private final CharSequence chars;

  public CharSequenceIterable(CharSequence chars) {
    this.chars = chars == null ? "" : chars;
  }

  public Iterator<Character> iterator() {
    return new Iterator<Character>() {
      private int index = 0;

      public boolean hasNext() {
        return index < chars.length();
      }

      public Character next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return chars.charAt(index++);
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public String toString() {
    return chars.toString();
  }
}
