package jetbrains.charisma.links.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Compares the links of two versions of an issue (the current one and one from its history), as
 * the readable, non-draft links seen from the current issue.
 */
public abstract class IssueLinkHistory {
  /**
   * The links the current issue has and the earlier version had not.
   */
  public Iterable<Link> getAddedLinks(Entity current, Entity previousVersion) {
    return getAccessibleNonDraftLinksExcepting(current, current, previousVersion);
  }

  /**
   * The links the earlier version had and the current issue has no more.
   */
  public Iterable<Link> getRemovedLinks(Entity current, Entity previousVersion) {
    return getAccessibleNonDraftLinksExcepting(current, previousVersion, current);
  }

  /**
   * The links of fromIssue that exceptedIssueVersion has not, seen from current.
   */
  protected abstract Iterable<Link> getAccessibleNonDraftLinksExcepting(Entity current, Entity fromIssue, Entity exceptedIssueVersion);
}
