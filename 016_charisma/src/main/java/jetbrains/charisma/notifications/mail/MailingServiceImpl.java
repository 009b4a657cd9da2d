/*
 * Sends MIME mail asynchronously through a Spring JavaMailSender and a TaskExecutor. The sender,
 * template and executor are set through setters. createMimeMessageHelper produces a UTF-8
 * multipart message prefilled from the template. Later, send queues a task that de-duplicates
 * recipients across TO, CC and BCC, adds the custom headers and checks that recipients remain. It
 * then sends the message and reports the outcome to a MessageSendListener. Failures are reported
 * to the listener instead of being thrown to the caller.
 */
package jetbrains.charisma.notifications.mail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.MessageSendListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.task.TaskExecutor;
import org.springframework.mail.MailException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailingServiceImpl implements MailingService {
  public static Log log = LogFactory.getLog(MailingServiceImpl.class);
  private JavaMailSender myMailSender;
  private SimpleMailMessage myTemplateMessage;
  private TaskExecutor myTaskExecutor;

  public MailingServiceImpl() {
  }

  public void setMailSender(JavaMailSender mailSender) {
    myMailSender = mailSender;
  }

  public void setTemplateMessage(SimpleMailMessage templateMessage) {
    myTemplateMessage = templateMessage;
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    myTaskExecutor = taskExecutor;
  }

  /**
   * Adds handlers for text, XML, multipart and rfc822 content to the default activation command
   * map, which JavaMail uses when writing message bodies. The cast assumes the default map is a
   * MailcapCommandMap.
   */
  public void init() {
    MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
    mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
    CommandMap.setDefaultCommandMap(mc);
  }

  public MimeMessageHelper createMimeMessageHelper() throws MessagingException {
    // Multipart mode with UTF-8 encoding.
    MimeMessageHelper helper = new MimeMessageHelper(myMailSender.createMimeMessage(), true, "UTF-8");
    MimeMailMessage mimeMailMessage = new MimeMailMessage(helper);
    // The template's fields are copied through the MimeMailMessage wrapper. They become defaults
    // that later setter calls on the helper can override.
    myTemplateMessage.copyTo(mimeMailMessage);
    return helper;
  }

  public void send(MimeMessageHelper mailMessage, Map<String, String> customHeaders) {
    send(mailMessage, customHeaders, new MailSendListenerAdapter());
  }

  /**
   * Returns at once. All work happens on the executor's thread, so the listener is called there
   * and no delivery exception reaches the caller.
   */
  public void send(final MimeMessageHelper messageHelper, final Map<String, String> customHeaders, final MessageSendListener mailSendListener) {
    myTaskExecutor.execute(new Runnable() {
      public void run() {
        try {
          MimeMessage mimeMessage = messageHelper.getMimeMessage();
          // Duplicates are removed before the recipient count is taken, so the list given to ok
          // reflects the de-duplicated message.
          removeDuplicateAddresses(mimeMessage);
          addCustomHeaders(mimeMessage, customHeaders);
          Address[] allRecipients;
          try {
            allRecipients = mimeMessage.getAllRecipients();
          } catch (MessagingException e) {
            throw new MailSendException("Can't get all recipients");
          }
          // A message with no recipients is never handed to the sender. The exception thrown here
          // goes to listener.error through the catch below.
          if (allRecipients != null && allRecipients.length > 0) {
            myMailSender.send(mimeMessage);
            mailSendListener.ok(convert(allRecipients));
          } else {
            throw new MailSendException("Mail not sent. No recipients found.");
          }
        } catch (MailException e) {
          mailSendListener.error(e);
        }
      }

      private void addCustomHeaders(MimeMessage mimeMessage, Map<String, String> customHeaders) {
        try {
          if (customHeaders != null) {
            for (IMapping<String, String> entry : MapSequence.fromMap(customHeaders)) {
              mimeMessage.addHeader(entry.key(), entry.value());
            }
          }
        } catch (MessagingException e) {
          throw new MailSendException("Can't add custom headers");
        }
      }

      // Each address is kept only in the first of TO, CC, BCC that holds it. Example: TO {a}, CC
      // {a, b}, BCC {a, b, c} becomes TO {a}, CC {b}, BCC {c}. Repeats within one type also
      // collapse, and the original order of addresses within a type is not kept.
      private void removeDuplicateAddresses(MimeMessage mimeMessage) {
        try {
          Set<Address> toAddresses = getRecipients(mimeMessage, Message.RecipientType.TO);
          Set<Address> ccAddresses = getRecipients(mimeMessage, Message.RecipientType.CC);
          Set<Address> bccAddresses = getRecipients(mimeMessage, Message.RecipientType.BCC);

          subtract(bccAddresses, toAddresses, ccAddresses);
          subtract(ccAddresses, toAddresses);

          setRecipients(mimeMessage, Message.RecipientType.TO, toAddresses);
          setRecipients(mimeMessage, Message.RecipientType.CC, ccAddresses);
          setRecipients(mimeMessage, Message.RecipientType.BCC, bccAddresses);
        } catch (MessagingException e) {
          throw new MailSendException("Can't remove duplicate addresses", e);
        }
      }

      private String[] convert(Address[] addresses) {
        String[] converted = new String[addresses.length];
        for (int i = 0; i < addresses.length; i ++) {
          converted[i] = addresses[i].toString();
        }
        return converted;
      }

      private Set<Address> getRecipients(MimeMessage mimeMessage, Message.RecipientType type) throws MessagingException {
        Address[] addresses = mimeMessage.getRecipients(type);
        Set<Address> addressesSet;
        if (addresses != null && addresses.length > 0) {
          addressesSet = new HashSet<Address>(Arrays.asList(addresses));
        } else {
          // This immutable empty set is safe to pass to subtract, because iterating it never
          // reaches remove.
          addressesSet = Collections.emptySet();
        }
        return addressesSet;
      }

      private void setRecipients(MimeMessage mimeMessage, Message.RecipientType type, Collection<Address> addresses) throws MessagingException {
        // An empty set is written as a null array, which removes that recipient header from the
        // message.
        Address[] addressArray = null;
        if (!addresses.isEmpty()) {
          addressArray = addresses.toArray(new Address[addresses.size()]);
        }
        mimeMessage.setRecipients(type, addressArray);
      }

      // Removes in place through the iterator every element of fromSet that appears in any of the
      // other sets.
      private void subtract(Set<Address> fromSet, Set<Address>... sets) {
        for (Iterator<Address> i = fromSet.iterator(); i.hasNext();) {
          Address address = i.next();
          for (Set<Address> set : sets) {
            if (set.contains(address)) {
              i.remove();
              break;
            }
          }
        }
      }

    });
  }
}
