package jetbrains.charisma.notifications;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.notifications.mail.MailMessageBuilder;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.NotificationHeader;
import jetbrains.youtrack.api.notifications.NotificationProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The notifications the tracker sends outside the issue events (bean "notificationProvider"): the
 * sender of its mail, as the notificationsConfig entity holds it, the mail about a failed scheduled
 * backup, and the test messages of the mail and Jabber settings, rendered with FreeMarker from the
 * templates in /jetbrains/charisma/notifications/templates on the classpath.
 */
public class NotificationProviderImpl implements NotificationProvider {
  protected static Log log = LogFactory.getLog(NotificationProviderImpl.class);
  private static final String TEMPLATES_PATH = "/jetbrains/charisma/notifications/templates";
  private static final String NO_ISSUE_EVENTS = "Issue notifications need the issue event model, which this build does not have";

  private final Configuration templates;

  public NotificationProviderImpl() {
    templates = new Configuration(Configuration.VERSION_2_3_23);
    templates.setTemplateLoader(new ClassTemplateLoader(NotificationProviderImpl.class, TEMPLATES_PATH));
    templates.setDefaultEncoding("UTF-8");
  }

  /**
   * The sender address of the settings (smtpFrom), whoever the mail is for. It is unset only while
   * SMTP is off (the settings require it with SMTP on), and then "" is given, since nothing is sent.
   */
  public String getFromEmailFor(Entity user) {
    String from = (String) PrimitiveAssociationSemantics.get(notificationsConfig(), "smtpFrom", String.class, null);
    return from == null ? "" : from;
  }

  /**
   * The sender name of the settings (smtpFromPersonal), or null when the settings have none.
   */
  public String getFromPersonalFor(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(notificationsConfig(), "smtpFromPersonal", String.class, null);
  }

  /**
   * Renders the template with this id for the user; the templates see userName (the user's
   * visible name), login and siteUrl (the base URL of the server, "" when unset).
   *
   * @throws IllegalStateException when there is no such template or it cannot be rendered
   */
  public String getTestMessage(Entity user, String siteUrl, String templateId) {
    Map<String, Object> root = new HashMap<String, Object>();
    root.put("userName", ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user));
    root.put("login", PrimitiveAssociationSemantics.get(user, "login", String.class, ""));
    root.put("siteUrl", siteUrl == null ? "" : siteUrl);
    try {
      StringWriter out = new StringWriter();
      templates.getTemplate(templateId).process(root, out);
      return out.toString();
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read the message template " + templateId, e);
    } catch (TemplateException e) {
      throw new IllegalStateException("Cannot render the message template " + templateId, e);
    }
  }

  public String getTestJabberMessage(Entity user, String charset) {
    throw new UnsupportedOperationException("Not used: the Jabber test renders its template through getTestMessage");
  }

  public Pair<String, String> getTestEmailMessage(Entity user, String charset) {
    throw new UnsupportedOperationException("Not used: the mail test renders its templates through getTestMessage");
  }

  /**
   * Mails the user that the scheduled database backup failed and why. A user without an e-mail
   * address cannot be told; that is logged. The outcome of sending is logged by the mail listener.
   */
  public void notifyBackupFailed(Entity user, Throwable exception) {
    String email = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
    if (email == null || email.length() == 0) {
      if (log.isWarnEnabled()) {
        log.warn("User " + PrimitiveAssociationSemantics.get(user, "login", String.class, null) + " has no e-mail address: not told that the database backup failed");
      }
      return;
    }
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    String reason = exception.getMessage();
    MailMessageBuilder mail = new MailMessageBuilder();
    mail.setService((MailingService) ServiceLocator.getBean("mailingService"));
    mail.addTo(email, (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
    mail.setFrom(getFromEmailFor(user), getFromPersonalFor(user));
    mail.setSubject(localizer.localizedMsg("NotificationProvider.Database_backup_failed"));
    mail.setText(localizer.localizedMsg("NotificationProvider.Database_backup_failed_text", (reason == null || reason.length() == 0 ? exception.toString() : reason)));
    mail.send();
  }

  public void notifyImportStatusChanged(Entity users, Throwable exception, Entity logFile, String announceText) {
    throw new UnsupportedOperationException("Not used: the imports that would report their status are not in this build");
  }

  public void instantUnconditionalNotify(Entity issue, String announceText, Entity onBehalfOf, Entity replyWithComment, NotificationHeader header, String commentText, String descriptionText, String htmlMessageBody) {
    throw new UnsupportedOperationException(NO_ISSUE_EVENTS);
  }

  public void instantConditionalNotify(Entity issue, String announceText, Entity onBehalfOf, Entity replyWithComment, NotificationHeader notificationHeader, String commentText, String description, String htmlMessageBody) {
    throw new UnsupportedOperationException(NO_ISSUE_EVENTS);
  }

  private static Entity notificationsConfig() {
    return (Entity) ServiceLocator.getBean("notificationsConfig");
  }
}
