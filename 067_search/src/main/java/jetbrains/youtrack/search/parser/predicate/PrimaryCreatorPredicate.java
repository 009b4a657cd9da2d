/*
 * Keeps Suggestable objects that report themselves primary and accepts every object that is not
 * Suggestable.
 */
package jetbrains.youtrack.search.parser.predicate;

import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.Suggestable;

public class PrimaryCreatorPredicate implements IPredicate {

  private static PrimaryCreatorPredicate predicate = new PrimaryCreatorPredicate();
  public PrimaryCreatorPredicate() {
  }
  public boolean matches(Object o) {
    return (o instanceof Suggestable ? ((Suggestable) o).isPrimary() : true);
  }

  /**
   * Returns the shared instance created when the class loads.
   */
  public static PrimaryCreatorPredicate get() {
    return predicate;
  }
}
