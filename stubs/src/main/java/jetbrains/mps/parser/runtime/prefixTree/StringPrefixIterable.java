/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * Takes whatever is typed as a string: the value for the text is computed by getValue.
 */
public abstract class StringPrefixIterable<T> implements PrefixIterable<T> {
  public StringPrefixIterable() {
  }

  /**
   * The value for the text, or null when there is none or the predicate refuses it.
   */
  public abstract T getValue(IPredicate<T> predicate, String s);

  public PrefixIterator<T> prefixIterator() {
    return new PrefixIterator<T>() {
      private final StringBuilder text = new StringBuilder();

      public boolean move(CharIterable step) {
        text.append(step.toString());
        return true;
      }

      public Iterable<T> getValues(IPredicate<T> predicate) {
        T value = getValue(predicate, text.toString());
        return value == null ? Collections.<T>emptyList() : Collections.singletonList(value);
      }

      /**
       * Only the text as typed is a value; there are no completions.
       */
      public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
        return Collections.emptyList();
      }
    };
  }

  /**
   * Strings are computed, not stored.
   */
  public int getNodesCount() {
    return 0;
  }
}
