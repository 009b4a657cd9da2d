/*
 * Collects the parts of one outgoing mail and hands them to a MailingService for delivery.
 * setService must come first, because it creates the MimeMessageHelper that every other setter
 * writes into. The first exception from any step is reported to the listener and sets a sticky
 * flag. After that, every later helper call and send itself is skipped. Custom headers are kept
 * apart from the helper and passed alongside it when sending.
 */
package jetbrains.charisma.notifications.mail;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.MessageBuilder;
import jetbrains.youtrack.api.notifications.MessageSendListener;

import org.springframework.mail.javamail.MimeMessageHelper;

public class MailMessageBuilder implements MessageBuilder {
  public static final String MESSAGE_ID = "Message-ID";
  private MimeMessageHelper helper;
  private MailingService service;
  private MessageSendListener listener;
  /**
   * Insertion-ordered map, so headers reach the service in the order they were added. Re-adding a
   * name replaces its value but keeps its first position.
   */
  private Map<String, String> customHeaders = MapSequence.fromMap(new LinkedHashMap<String, String>(16, (float) 0.75, false));
  /**
   * Once true it is never reset, so a builder that failed once can never send.
   */
  private boolean error = false;

  public MailMessageBuilder() {
    this.listener = new MailSendListenerAdapter();
  }

  public MailMessageBuilder(MessageSendListener listener) {
    this.listener = (listener != null ? listener : new MailSendListenerAdapter());
  }

  public void setService(MailingService service) {
    this.service = service;
    try {
      // If this throws, the helper stays null and all later steps are skipped through the error
      // flag.
      this.helper = this.service.createMimeMessageHelper();
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void addTo(final String address, final String personal) {
    if (error) {
      return;
    }
    try {
      // If setService was never called, the helper is null. The resulting exception is caught here
      // and reported like any other failure.
      this.helper.addTo(address, personal);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void addCc(final String address, final String personal) {
    if (error) {
      return;
    }
    try {
      this.helper.addCc(address, personal);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void addBcc(final String address, final String personal) {
    if (error) {
      return;
    }
    try {
      this.helper.addBcc(address, personal);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void setFrom(final String address, final String personal) {
    if (error) {
      return;
    }
    try {
      this.helper.setFrom(address, personal);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void setText(String text) {
    if (error) {
      return;
    }
    try {
      this.helper.setText(text);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void setText(String text, boolean html) {
    if (error) {
      return;
    }
    try {
      this.helper.setText(text, html);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void setText(String text, String html) {
    if (error) {
      return;
    }
    try {
      this.helper.setText(text, html);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void setSubject(String subject) {
    if (error) {
      return;
    }
    try {
      this.helper.setSubject(subject);
    } catch (Exception exception) {
      error(exception);
    }
  }

  public void addCustomHeader(String name, String value) {
    // Not guarded by the error flag. Headers are still collected after a failure but are only used
    // if send runs.
    MapSequence.fromMap(customHeaders).put(name, value);
  }

  public void addCustomHeaders(Map<String, String> headers) {
    MapSequence.fromMap(customHeaders).putAll(headers);
  }

  public void send() {
    if (error) {
      return;
    }
    // Delivery result, success or failure, is reported to the same listener that received any
    // earlier builder error.
    this.service.send(this.helper, customHeaders, this.listener);
  }

  /**
   * Notifies the listener before raising the flag. Each builder reports at most one of its own
   * errors, because later calls return early.
   */
  private void error(Exception exception) {
    this.listener.error(exception);
    this.error = true;
  }
}
