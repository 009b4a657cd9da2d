package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.entitystore.Entity;

/**
 * Told of each Jabber notification about an issue sent to a user.
 */
public interface JabberMessageSendListener {
  void onMessageSent(Entity user, Entity issue);
}
