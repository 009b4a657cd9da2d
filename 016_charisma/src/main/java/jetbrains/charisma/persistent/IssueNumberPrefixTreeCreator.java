/*
 * Registers an IssueNumberPrefixIterable under the "ISSUE_NUMBER" key with MINOR key locations and
 * ordinal 90; the ISSUE_NUMBER constant equals the literal key used there.
 */
package jetbrains.charisma.persistent;

import jetbrains.youtrack.api.parser.IPrefixTreeCreator;
import jetbrains.youtrack.api.parser.IPrefixTrees;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

public class IssueNumberPrefixTreeCreator implements IPrefixTreeCreator {
  public static final String ISSUE_NUMBER = "ISSUE_NUMBER";
  public IssueNumberPrefixTreeCreator() {
  }

  public int getOrdinal() {
    return 90;
  }

  public void addPrefixTreeTo(IPrefixTrees trees) {
    trees.putTree("ISSUE_NUMBER", new IssueNumberPrefixIterable(), TreeKeyLocation.MINOR, TreeKeyLocation.MINOR, null);
  }
}
