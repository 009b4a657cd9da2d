/*
 * One-method contract; doRestore restores the notification settings.
 */
package jetbrains.youtrack.api.notifications;

public interface NotificationSettingsRestorer {
  void doRestore();
}
