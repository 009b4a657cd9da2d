/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

/**
 * Reads a number instead of looking keys up: the values for a typed number are computed by
 * getValue.
 */
public abstract class IntegerPrefixIterable<T> implements PrefixIterable<T> {
  public IntegerPrefixIterable() {
  }

  public abstract T getValue(int number);

  /**
   * The value for exactly this number.
   */
  public Iterable<T> getValues(int number) {
    T value = getValue(number);
    return value == null ? Collections.<T>emptyList() : Collections.singletonList(value);
  }

  /**
   * A number has no completions: nothing lies below a typed number.
   */
  public Iterable<T> getDescendantValues(int number) {
    return Collections.emptyList();
  }

  /**
   * Whether values of this iterable can pass the predicate at all; values that do are still
   * filtered one by one. Any iterable may have some, unless a subclass knows better.
   */
  public boolean matches(IPredicate<T> predicate) {
    return true;
  }

  public PrefixIterator<T> prefixIterator() {
    return new NumberIterator<T>(Integer.MAX_VALUE) {
      public Iterable<T> getValues(IPredicate<T> predicate) {
        if (isFinished() || !hasDigits() || !matches(predicate)) {
          return Collections.emptyList();
        }
        return filter(IntegerPrefixIterable.this.getValues((int) getNumber()), predicate);
      }

      public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
        if (isFinished() || !matches(predicate)) {
          return Collections.emptyList();
        }
        return filter(IntegerPrefixIterable.this.getDescendantValues((int) getNumber()), predicate);
      }
    };
  }

  /**
   * Numbers are computed, not stored.
   */
  public int getNodesCount() {
    return 0;
  }
}
