/*
 * Matches field nodes whose alias carries the HAS flag, through a shared instance returned by
 * get().
 */
package jetbrains.youtrack.search.parser.predicate;

import jetbrains.youtrack.api.parser.AliasFlag;

public class HasCategoryPredicate extends PredefinedCategoryPredicate {

  private static HasCategoryPredicate instance = new HasCategoryPredicate(AliasFlag.HAS);
  public HasCategoryPredicate(AliasFlag flag) {
    super(flag);
  }

  public static HasCategoryPredicate get() {
    return instance;
  }
}
