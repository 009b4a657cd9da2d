/*
 * Contract for building and sending notifications: the sender address and personal name for a
 * user, test messages for mail and Jabber, notices of failed backups and import status changes,
 * and instant notifications about an issue.
 */
package jetbrains.youtrack.api.notifications;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NotificationProvider {

  public @NotNull String getFromEmailFor(@Nullable Entity user);  //user is nullable

  public @Nullable String getFromPersonalFor(@Nullable Entity user);  //user is nullable


  String getTestMessage(Entity user, String email, String charset);

  String getTestJabberMessage(Entity user, String charset);

  Pair<String, String> getTestEmailMessage(Entity user, String charset);

  void notifyBackupFailed(Entity user, Throwable exceptions);

  /**
   * The parameter named users is a single Entity; the exception and log file entity go along with
   * the announcement text.
   */
  void notifyImportStatusChanged(Entity users, Throwable exception, Entity logFile, String announceText);

  /**
   * The issue and the announcement text are required; every other argument may be null, as the
   * annotations mark.
   */
  void instantUnconditionalNotify(@NotNull Entity issue, @NotNull String announceText,
                                  @Nullable final Entity onBehalfOf, @Nullable final Entity replyWithComment,
                                  @Nullable final NotificationHeader header, @Nullable final String commentText,
                                  @Nullable final String descriptionText, @Nullable String htmlMessageBody);

  /**
   * Takes the same parameter list as instantUnconditionalNotify under a different name.
   */
  void instantConditionalNotify(@NotNull Entity issue, @NotNull String announceText, @Nullable final Entity onBehalfOf,
                                @Nullable final Entity replyWithComment,
                                @Nullable final NotificationHeader notificationHeader, @Nullable final String commentText,
                                @Nullable final String description,	@Nullable  String htmlMessageBody
  );
}
