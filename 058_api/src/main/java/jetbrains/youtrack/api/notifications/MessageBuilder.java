/*
 * Builder for one mail message: recipients and sender each take an address and a personal name,
 * text may be plain, inline or paired with an alternative, and send() sends it.
 */
package jetbrains.youtrack.api.notifications;

import java.util.Map;

public interface MessageBuilder {
  /**
   * Name of the standard header that holds a message's unique ID.
   */
  public static final String MESSAGE_ID = "Message-ID";

  void setService(MailingService service);

  void addTo(String to, String personal);

  void addCc(String cc, String personal);

  void addBcc(String bcc, String personal);

  void setFrom(String from, String personal);

  void setSubject(String subj);

  void setText(String text);

  void setText(String text, boolean inline);

  void setText(String text, String alternative);

  void addCustomHeader(String name, String value);

  void addCustomHeaders(Map<String, String> headers);

  void send();
}
