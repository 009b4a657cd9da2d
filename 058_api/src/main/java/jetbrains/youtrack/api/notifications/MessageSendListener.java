/*
 * Callback told either the sent message IDs or the exception that stopped sending.
 */
package jetbrains.youtrack.api.notifications;

import org.jetbrains.annotations.NotNull;

public interface MessageSendListener {
  void ok(String[] messageIds);

  void error(@NotNull Exception ex);
}
