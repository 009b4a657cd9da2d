/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * A prefix iterable that can be changed: values of type V are stored under keys, and walking it
 * yields values of type T (the same type for plain trees).
 */
public interface PrefixCollection<V, T> extends PrefixIterable<T> {
  void addValue(CharIterable key, V value);

  /**
   * Removes the values stored exactly under the key that the predicate accepts (all of them for a
   * null predicate) and returns the removed values.
   */
  Iterable<V> removeValues(CharIterable key, IPredicate<? super V> predicate);
}
