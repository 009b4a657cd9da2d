/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * A prefix tree whose values may be {@link IValueSelector}s: those are resolved every time they
 * are read, and skipped when they select nothing. Predicates given to removeValues see the stored
 * values, selectors included.
 */
public class PrefixTreeEx extends PrefixTree {
  public PrefixTreeEx() {
  }

  @Override
  protected Object read(Object stored) {
    if (stored instanceof IValueSelector) {
      return ((IValueSelector<?>) stored).select();
    }
    return stored;
  }
}
