package jetbrains.youtrack.admin;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

/**
 * An issue to import, with its values already resolved to entities: users, group, custom field
 * values by project field, and its comments.
 */
public interface IssueStub {
  /**
   * Null when the input gave no usable number.
   */
  Long getNumberInProject();

  String getSummary();

  String getDescription();

  Long getCreated();

  Long getUpdated();

  Entity getUpdater();

  Long getResolved();

  Entity getReporter();

  Boolean getMarkdown();

  /**
   * Null when no voters were given.
   */
  List<Entity> getVoters();

  int getVotes();

  /**
   * Null when no watchers were given.
   */
  List<Entity> getWatchers();

  Entity getPermittedGroup();

  /**
   * The values of each project custom field that was given values.
   */
  Map<Entity, Iterable<Object>> getCustomFields();

  List<IssueCommentStub> getComments();
}
