/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * A value stored in a {@link PrefixTreeEx} that is resolved each time it is read. A null result
 * means there is no value for now, and the entry is skipped.
 */
public interface IValueSelector<T> {
  T select();
}
