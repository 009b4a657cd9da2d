/*
 * Decides whether a notification for a reason is withheld from a target user, given either an
 * event or a personal entity.
 */
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.events.Event;

public interface NotificationFilter {
  /*
  Return true for muted reason
   */
  boolean reject(NotificationReason reason, Event event, Entity targetUser);

  boolean reject(NotificationReason reason, Entity pesrsonalEntity, Entity targetUser);
}
