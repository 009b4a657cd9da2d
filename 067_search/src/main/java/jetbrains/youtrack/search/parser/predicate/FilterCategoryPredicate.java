/*
 * Accepts field nodes whose alias is a filter. Two shared instances differ by mode: suggestion
 * mode drops the predefined context-folder field, and parse mode drops non-primary nodes.
 */
package jetbrains.youtrack.search.parser.predicate;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.parser.IField;

public class FilterCategoryPredicate implements IPredicate<BaseFieldNode> {

  private static FilterCategoryPredicate parseInstance = new FilterCategoryPredicate(false);
  private static FilterCategoryPredicate suggestInstance = new FilterCategoryPredicate(true);
  private boolean suggest;
  private FilterCategoryPredicate(boolean suggest) {
    this.suggest = suggest;
  }
  public boolean matches(BaseFieldNode node) {
    if (!(node.getFieldAlias().isFilter())) {
      return false;
    }
    // The field is compared by identity with the "predefinedFieldContextFolder" bean, so only that
    // exact object is excluded.
    if (suggest && node.getField() == (IField) ServiceLocator.getBean("predefinedFieldContextFolder")) {
      return false;
    }
    if (!(suggest) && !(node.isPrimary())) {
      return false;
    }
    return true;
  }

  /**
   * get(true) returns the suggestion instance and get(false) the parse instance.
   */
  public static IPredicate<BaseFieldNode> get(boolean suggest) {
    return (suggest ? suggestInstance : parseInstance);
  }
}
