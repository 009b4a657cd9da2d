/*
 * Holds the list of issue tabs, which is set and read as a whole.
 */
package jetbrains.charisma.plugins;

import java.util.List;

public class IssueTabs {
  private List<IssueTab> myTabs;

  public List<IssueTab> getTabs() {
    return myTabs;
  }

  public void setTabs(List<IssueTab> value) {
    myTabs = value;
  }
}
