/*
 * Abstract issue container whose getId throws UnsupportedOperationException unless a subclass
 * overrides it.
 */
package jetbrains.charisma.persistent;

public abstract class IssueContainer implements IIssueContainer {

  public IssueContainer() {
  }

  public String getId() {
    throw new UnsupportedOperationException();
  }

}
