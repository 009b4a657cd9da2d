/*
 * Mutable holder for one outgoing mail: the recipient user, subject, HTML body and an unsubscribe
 * URL. The class declares no constructor, so all fields start null and are filled through setters.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.settings.SMTPMessage;

public class SMTPMessageImpl implements SMTPMessage {
  private User to;
  private String subject;
  /**
   * The body is stored as given; no escaping or HTML check is done here.
   */
  private String htmlText;
  /**
   * Kept as plain text; no URL validation happens in this class.
   */
  private String unsubscribeURL;

  public User getTo() {
    return this.to;
  }

  public String getSubject() {
    return this.subject;
  }

  public String getHtmlText() {
    return this.htmlText;
  }

  public String getUnsubscribeURL() {
    return this.unsubscribeURL;
  }

  public void setTo(User to) {
    this.to = to;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setHtmlText(String htmlText) {
    this.htmlText = htmlText;
  }

  public void setUnsubscribeURL(String unsubscribeURL) {
    this.unsubscribeURL = unsubscribeURL;
  }
}
