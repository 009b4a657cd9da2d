/*
 * A notification kind with a display value and a short alias.
 */
package jetbrains.youtrack.api.notifications;

public interface NotificationHeader {
  String getValue();

  String getAlias();
}
