package jetbrains.youtrack.search.parser.predicate;

import jetbrains.youtrack.api.parser.AliasFlag;

/**
 * Matches nodes whose field alias carries the SORT flag; get() returns a shared instance.
 */
public class SortCategoryPredicate extends PredefinedCategoryPredicate {

  private static SortCategoryPredicate instance = new SortCategoryPredicate(AliasFlag.SORT);
  public SortCategoryPredicate(AliasFlag flag) {
    super(flag);
  }

  public static SortCategoryPredicate get() {
    return instance;
  }
}
