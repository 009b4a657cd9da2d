/*
 * Registers the "ISSUE_ID" prefix tree, rooted in a ConcatVariableSuffix, with MINOR key locations
 * on both sides; IssueIdFieldValue.findKeyWord reads it back by that key.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.parser.runtime.prefixTree.ConcatVariableSuffix;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

public class IssueIdPrefixTreeCreator implements IPrefixTreeCreator {
  public IssueIdPrefixTreeCreator() {
  }

  public int getOrdinal() {
    return 80;
  }

  public void addPrefixTreeTo(IPrefixTrees trees) {
    trees.putTree("ISSUE_ID", new ConcatVariableSuffix(), (TreeKeyLocation.MINOR), (TreeKeyLocation.MINOR), null);
  }
}
