package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Links of an issue that was imported from another tracker to its original there: the issue,
 * its history and its comments.
 */
public interface CompetitorIssueLinksProvider {
  /**
   * The name of the other tracker.
   */
  String name();

  /**
   * Whether the issue came from the other tracker (so the links below exist).
   */
  boolean accepts(Entity issue);

  String getIssueUrl(Entity issue);

  String getIssueKey(Entity issue);

  String getHistoryUrl(Entity issue);

  String getHistoryKey(Entity issue);

  String getCommentsUrl(Entity issue);

  String getCommentsKey(Entity issue);
}
