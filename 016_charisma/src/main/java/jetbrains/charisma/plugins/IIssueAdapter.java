/*
 * Exposes an issue for display. It wraps the issue entity and provides its id, state flags, field
 * adapters, attachments, comments, tags, and linked issues grouped by role name.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface IIssueAdapter {
  Entity getAdaptedIssue();

  String getId();

  boolean isFixed();

  boolean isStarred();

  boolean isResolved();

  Object get(String name);

  Iterable<Entity> getAttachments();

  int getInvisibleAttachmentCount();

  Iterable<Entity> getComments();

  Iterable<Entity> getTags();

  Iterable<String> getLinkRoles();

  /**
   * roleName is expected to be one of the values returned by getLinkRoles.
   */
  Iterable<Entity> getLinkedIssues(String roleName);

  Iterable<? extends IFieldAdapter> getFields();
}
