/*
 * Stand-in for the MPS parser runtime (prefix trees), written from the project's callers.
 */
package jetbrains.mps.parser.runtime.prefixTree;

/**
 * Accepts a value only when every given predicate accepts it; null entries accept everything.
 */
public class AndPredicate<T> implements IPredicate<T> {
  private final IPredicate<? super T>[] predicates;

  public AndPredicate(IPredicate<? super T>... predicates) {
    this.predicates = predicates;
  }

  public boolean matches(T value) {
    for (IPredicate<? super T> predicate : predicates) {
      if (predicate != null && !predicate.matches(value)) {
        return false;
      }
    }
    return true;
  }
}
