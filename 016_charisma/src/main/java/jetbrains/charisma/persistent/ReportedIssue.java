/*
 * An IssueContainer that holds one issue entity, fixed when it is constructed.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public class ReportedIssue extends IssueContainer {
  private final Entity issue;

  public ReportedIssue(Entity issue) {
    this.issue = issue;
  }

  public Entity getIssue() {
    return this.issue;
  }
}
