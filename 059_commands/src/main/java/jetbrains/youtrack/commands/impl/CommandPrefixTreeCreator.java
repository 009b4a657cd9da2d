/*
 * Registers an empty prefix tree under the key "COMMAND", with NONE for both key locations and
 * null as the last argument, and reports ordinal 110.
 */
package jetbrains.youtrack.commands.impl;

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

public class CommandPrefixTreeCreator implements IPrefixTreeCreator {
  public static final String COMMAND = "COMMAND";

  public int getOrdinal() {
    return 110;
  }

  public void addPrefixTreeTo(IPrefixTrees trees) {
    TreeKeyLocation none = TreeKeyLocation.NONE;
    trees.putTree(CommandPrefixTreeCreator.COMMAND, new PrefixTree(), none, none, null);
  }
}
