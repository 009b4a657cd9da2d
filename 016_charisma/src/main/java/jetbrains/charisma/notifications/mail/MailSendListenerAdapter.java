package jetbrains.charisma.notifications.mail;

import java.util.Arrays;

import jetbrains.youtrack.api.notifications.MessageSendListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The listener of a mail when the sender needs no other: logs that the mail was sent (debug) or
 * why it failed (error). Subclasses add their own handling to this.
 */
public class MailSendListenerAdapter implements MessageSendListener {
  protected static Log log = LogFactory.getLog(MailSendListenerAdapter.class);

  public void ok(String[] messageIds) {
    if (log.isDebugEnabled()) {
      log.debug("Mail sent: " + (messageIds == null ? "[]" : Arrays.toString(messageIds)));
    }
  }

  public void error(Exception ex) {
    if (log.isErrorEnabled()) {
      log.error("Mail was not sent", ex);
    }
  }
}
