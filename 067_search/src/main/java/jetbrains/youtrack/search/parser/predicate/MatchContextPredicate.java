/*
 * Keeps field values that match the given context and lets every other object through.
 */
package jetbrains.youtrack.search.parser.predicate;

import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IFieldValue;

public class MatchContextPredicate implements IPredicate {

  private IContext context;
  public MatchContextPredicate(IContext context) {
    this.context = context;
  }
  public boolean matches(Object o) {
    // Objects that are not IFieldValue return true, so only values are filtered.
    return (o instanceof IFieldValue ? ((IFieldValue) o).matchesContext(context) : true);
  }
}
