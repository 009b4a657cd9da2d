/*
 * Sends a text body to one or several recipients, optionally reporting the outcome to a
 * MessageSendListener; log is an implicitly static final logger shared by all implementations.
 */
package jetbrains.youtrack.api.notifications;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface YoutrackJabberService {
  Log log = LogFactory.getLog(YoutrackJabberService.class);

  void send(String[] recipients, String body);

  void send(String recepient, String body);

  void send(String[] recipients, String body, MessageSendListener listener);

  void send(String recepient, String body, MessageSendListener listener);

}
