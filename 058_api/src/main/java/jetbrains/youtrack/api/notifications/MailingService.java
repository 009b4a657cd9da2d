/*
 * Contract for outgoing mail: createMimeMessageHelper gives a helper to fill, and send delivers it
 * with extra headers, optionally reporting to a MessageSendListener.
 */
package jetbrains.youtrack.api.notifications;

import java.util.Map;

import javax.mail.MessagingException;

import org.springframework.mail.javamail.MimeMessageHelper;

public interface MailingService {
  /**
   * Header names and values shared by implementations and callers; the X-YouTrack ones carry the
   * host, action, issue and project.
   */
  public static final String XMAILER_HEADER = "X-Mailer";
  public static final String XMAILER_HEADER_VALUE = "YouTrack";

  public static final String HOST_HEADER = "X-YouTrack-Host";
  public static final String ACTION_HEADER = "X-YouTrack-Action";
  public static final String ISSUE_HEADER = "X-YouTrack-Issue";
  public static final String PROJECT_HEADER = "X-YouTrack-Project";

  /**
   * Marks mail as machine-generated, as the standard Auto-Submitted header defines.
   */
  public static final String AUTOSUBMITTED_HEADER = "Auto-Submitted";
  public static final String AUTOSUBMITTED_HEADER_VALUE = "auto-generated";

  MimeMessageHelper createMimeMessageHelper() throws MessagingException;

  void send(MimeMessageHelper message, Map<String, String> customHeaders);

  void send(MimeMessageHelper message, Map<String, String> customHeaders, MessageSendListener listener);

}
