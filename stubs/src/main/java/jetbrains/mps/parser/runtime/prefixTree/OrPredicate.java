/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Accepts a value when at least one given predicate accepts it; a null entry accepts everything.
 */
public class OrPredicate<T> implements IPredicate<T> {
  private final IPredicate<? super T>[] predicates;

  public OrPredicate(IPredicate<? super T>... predicates) {
    this.predicates = predicates;
  }

  public boolean matches(T value) {
    for (IPredicate<? super T> predicate : predicates) {
      if (predicate == null || predicate.matches(value)) {
        return true;
      }
    }
    return false;
  }
}
