/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

/**
 * Reads date and time literals (see {@link DatePattern#ALL}) instead of looking keys up. A text
 * that is a whole literal in one or more patterns gives one value per pattern, made by getValue.
 */
public abstract class DatePrefixIterable<T> implements PrefixIterable<T> {
  public DatePrefixIterable() {
  }

  public abstract T getValue(DateLiteral data);

  /**
   * The patterns this iterable reads.
   */
  protected DatePattern[] getPatterns() {
    return DatePattern.ALL;
  }

  /**
   * How a pattern is shown to users; here the pattern itself.
   */
  protected String getFormatPresentation(DatePattern pattern) {
    return pattern.getPattern();
  }

  public PrefixIterator<T> prefixIterator() {
    return new PrefixIterator<T>() {
      private final StringBuilder text = new StringBuilder();
      private boolean dead;

      public boolean move(CharIterable step) {
        if (dead) {
          return false;
        }
        text.append(step.toString());
        int[] fields = new int[6];
        for (DatePattern pattern : getPatterns()) {
          if (pattern.match(text, fields) != DatePattern.NO_MATCH) {
            return true;
          }
        }
        dead = true;
        return false;
      }

      public Iterable<T> getValues(IPredicate<T> predicate) {
        if (dead) {
          return Collections.emptyList();
        }
        List<T> values = new ArrayList<T>();
        int[] fields = new int[6];
        for (DatePattern pattern : getPatterns()) {
          if (pattern.match(text, fields) == DatePattern.COMPLETE) {
            T value = getValue(new DateLiteral(pattern, getFormatPresentation(pattern), fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]));
            if (value != null && (predicate == null || predicate.matches(value))) {
              values.add(value);
            }
          }
        }
        return values;
      }

      /**
       * A literal has no completions beyond itself.
       */
      public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
        return getValues(predicate);
      }
    };
  }

  /**
   * Literals are read, not stored.
   */
  public int getNodesCount() {
    return 0;
  }
}
