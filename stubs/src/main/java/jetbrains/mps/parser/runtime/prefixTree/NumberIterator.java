/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * Reads an unsigned decimal number. A character that is not a digit, or a number too large for a
 * long, ends the iterator for good.
 */
abstract class NumberIterator<T> implements PrefixIterator<T> {
  private final long max;
  private long number;
  private int digits;
  private boolean finished;

  NumberIterator(long max) {
    this.max = max;
  }

  public boolean move(CharIterable step) {
    if (finished) {
      return false;
    }
    for (Character c : step) {
      int digit = Character.digit(c, 10);
      if (digit < 0 || number > (max - digit) / 10) {
        finished = true;
        return false;
      }
      number = number * 10 + digit;
      digits++;
    }
    return true;
  }

  /**
   * The number read so far, 0 while no digit has been read.
   */
  long getNumber() {
    return number;
  }

  boolean hasDigits() {
    return digits > 0;
  }

  boolean isFinished() {
    return finished;
  }

  static <T> Iterable<T> filter(Iterable<T> values, IPredicate<T> predicate) {
    if (predicate == null) {
      return values;
    }
    List<T> result = new ArrayList<T>();
    for (T value : values) {
      if (predicate.matches(value)) {
        result.add(value);
      }
    }
    return result;
  }
}
