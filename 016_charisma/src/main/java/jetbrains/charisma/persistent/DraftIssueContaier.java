/*
 * IssueContainer whose issue is the fixed draft entity passed to the constructor.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public class DraftIssueContaier extends IssueContainer {
  private Entity currentDraft;

  public DraftIssueContaier(Entity draft) {
    currentDraft = draft;
  }

  public Entity getIssue() {
    return currentDraft;
  }
}
