package jetbrains.youtrack.admin;

import jetbrains.exodus.entitystore.Entity;

/**
 * A comment to import into an issue.
 */
public interface IssueCommentStub {
  Entity getAuthor();

  /**
   * The group the comment is visible to; null for everybody.
   */
  Entity getPermittedGroup();

  String getText();

  Boolean isMarkdown();

  Long getCreated();

  Long getUpdated();
}
