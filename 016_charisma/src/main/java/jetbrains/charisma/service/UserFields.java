/*
 * Contract for user lookups on an entity, such as assignees and assignee groups, and for
 * recognising taboo user names and giving their field value.
 */
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IFieldValue;

public interface UserFields {
  Iterable<Entity> getAssignees(Entity param1);

  Iterable<Entity> getAssigneesUnsorted(Entity param1);

  Iterable<Entity> getAssigneeGroups(Entity param1);

  Iterable<Entity> getIssueAssignees(Entity param1);

  IFieldValue getUserValueForTabooName(Entity param1);

  boolean isUserTabooName(String param1);
}
