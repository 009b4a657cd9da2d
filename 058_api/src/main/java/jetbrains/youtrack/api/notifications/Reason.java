/*
 * One cause of a notification: its name, its issue ID and the entity behind it.
 */
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;

public interface Reason {
  String getName();

  String getIssueId();

  Entity getUnderlyingEntity();
}
