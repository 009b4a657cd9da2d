/*
 * Declares a user's notification settings: whether the user's own changes notify them, which
 * channels are on (Jabber, email, mentions, duplicate clusters, mailbox), plain-text email, and
 * which actions start watching an issue automatically. Muted threads can be replaced as a whole
 * with setMutedThreads or changed one at a time with muteThread and unmuteThread.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface NotificationsUserProfile {
  Entity getUser();

  boolean isNotifyOnOwnChanges();

  boolean isJabberNotificationsEnabled();

  boolean isEmailNotificationsEnabled();

  boolean isMentionNotificationsEnabled();

  boolean isDuplicateClusterNotificationsEnabled();

  boolean isMailboxNotificationsEnabled();

  boolean isUsePlainTextEmails();

  boolean isAutoWatchOnComment();

  boolean isAutoWatchOnVote();

  boolean isAutoWatchOnUpdate();

  Iterable<Entity> getMutedThreads();

  void setNotifyOnOwnChanges(boolean value);

  void setJabberNotificationsEnabled(boolean value);

  void setEmailNotificationsEnabled(boolean value);

  void setMentionNotificationsEnabled(boolean value);

  void setDuplicateClusterNotificationsEnabled(boolean value);

  void setMailboxNotificationsEnabled(boolean value);

  void setUsePlainTextEmails(boolean value);

  void setAutoWatchOnComment(boolean value);

  void setAutoWatchOnVote(boolean value);

  void setAutoWatchOnUpdate(boolean value);

  void setMutedThreads(Iterable<Entity> threads);

  /**
   * Adds a single thread; use setMutedThreads to replace the whole collection.
   */
  void muteThread(Entity thread);

  void unmuteThread(Entity thread);
}
