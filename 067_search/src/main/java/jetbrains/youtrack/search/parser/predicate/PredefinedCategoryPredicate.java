/*
 * Matches a field node when its alias has the flag given at construction; subclasses such as
 * HasCategoryPredicate fix that flag.
 */
package jetbrains.youtrack.search.parser.predicate;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.youtrack.api.parser.AliasFlag;

public class PredefinedCategoryPredicate implements IPredicate<BaseFieldNode> {

  private AliasFlag flag;
  public PredefinedCategoryPredicate(AliasFlag flag) {
    this.flag = flag;
  }
  public boolean matches(BaseFieldNode node) {
    return node.getFieldAlias().is(this.flag);
  }
}
