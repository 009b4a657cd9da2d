/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Filter on prefix tree values. Wherever a predicate may be null, null accepts every value.
 */
public interface IPredicate<T> {
  boolean matches(T value);
}
