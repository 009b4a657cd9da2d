/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * A position in a {@link PrefixIterable}, moved forward character by character.
 */
public interface PrefixIterator<T> {
  /**
   * Moves over all characters of the step. Returns false as soon as a character leads nowhere;
   * the iterator then stays dead and later moves return false too.
   */
  boolean move(CharIterable step);

  /**
   * Values stored exactly at the current position that the predicate accepts.
   */
  Iterable<T> getValues(IPredicate<T> predicate);

  /**
   * Values at the current position and at every position below it that the predicate accepts.
   */
  Iterable<T> getDescendantValues(IPredicate<T> predicate);
}
