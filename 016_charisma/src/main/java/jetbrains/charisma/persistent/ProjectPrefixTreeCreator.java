/*
 * Adds an empty wildcard prefix tree to the parser's prefix tree set under the key "PROJECT", with
 * ordinal 50.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.mps.parser.runtime.prefixTree.WildcardPrefixCollection;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

public class ProjectPrefixTreeCreator implements IPrefixTreeCreator {
  public static final String PROJECT = "PROJECT";

  public int getOrdinal() {
    return 50;
  }

  public void addPrefixTreeTo(IPrefixTrees prefixTrees) {
    // The same PRIMARY location is passed for both location arguments.
    TreeKeyLocation location = TreeKeyLocation.PRIMARY;
    prefixTrees.putTree(PROJECT, new WildcardPrefixCollection(new PrefixTree()), location, location, null);
  }
}
