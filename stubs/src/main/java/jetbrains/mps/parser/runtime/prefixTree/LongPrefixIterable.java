/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

/**
 * Reads a number instead of looking keys up. While no digit has been typed, the descendant values
 * are those for 0.
 */
public abstract class LongPrefixIterable<T> implements PrefixIterable<T> {
  public LongPrefixIterable() {
  }

  /**
   * Values for exactly this number.
   */
  public abstract Iterable<T> getValues(long number);

  /**
   * Values whose number starts with the typed digits (0: nothing typed yet).
   */
  public abstract Iterable<T> getDescendantValues(long number);

  /**
   * Whether values of this iterable can pass the predicate at all; values that do are still
   * filtered one by one. Any iterable may have some, unless a subclass knows better.
   */
  public boolean matches(IPredicate<T> predicate) {
    return true;
  }

  public PrefixIterator<T> prefixIterator() {
    return new NumberIterator<T>(Long.MAX_VALUE) {
      public Iterable<T> getValues(IPredicate<T> predicate) {
        if (isFinished() || !hasDigits() || !matches(predicate)) {
          return Collections.emptyList();
        }
        return filter(LongPrefixIterable.this.getValues(getNumber()), predicate);
      }

      public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
        if (isFinished() || !matches(predicate)) {
          return Collections.emptyList();
        }
        return filter(LongPrefixIterable.this.getDescendantValues(getNumber()), predicate);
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
