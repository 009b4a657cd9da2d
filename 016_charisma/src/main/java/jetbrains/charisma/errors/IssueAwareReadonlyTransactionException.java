package jetbrains.charisma.errors;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.env.ReadonlyTransactionException;

/**
 * A change refused because the database is read-only, with the issue being changed, so the page
 * can show that issue as it is stored.
 */
public class IssueAwareReadonlyTransactionException extends ReadonlyTransactionException {
  private final Entity issue;

  public IssueAwareReadonlyTransactionException(Entity issue, ReadonlyTransactionException cause) {
    super(cause.getMessage());
    initCause(cause);
    this.issue = issue;
  }

  public Entity getIssue() {
    return issue;
  }
}
