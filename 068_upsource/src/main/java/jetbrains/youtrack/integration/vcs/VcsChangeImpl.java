/*
 * Sends a user one integration problem by two channels: a mail built from the HTML message, and a
 * Jabber message. Each channel is checked on its own, so a user may get both, one or neither. A
 * channel is used only when the user has an address for it and the profile flag for that channel
 * is not set to true. The services are fetched from the service locator on each call.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.notifications.mail.MailMessageBuilder;
import jetbrains.charisma.plugins.IPlainTextUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.notifications.MailingService;
import jetbrains.youtrack.api.notifications.NotificationProvider;
import jetbrains.youtrack.api.notifications.YoutrackJabberService;

/**
 * Messages about changes brought by the integrations.
 */
public class VcsChangeImpl {
  private VcsChangeImpl() {
  }

  /**
   * Tells the user about a problem with an integration: by mail (the HTML message) and by Jabber
   * (the Jabber form), each unless the user has no address there or turned that kind of
   * notification off in the profile.
   */
  public static void notifyUser(Entity user, String htmlMessage, String jabberMessage) {
    // A null user gets nothing, and no profile or address is read.
    if (user == null) {
      return;
    }
    // The profile may be null; isOn then reads both flags as off, so mail and Jabber can still go
    // out.
    Entity profile = AssociationSemantics.getToOne(user, "profile");
    String email = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
    // A null or empty email skips only the mail; Jabber is still tried below.
    if (email != null && email.length() > 0 && !(isOn(profile, "disableEmailNotifications"))) {
      NotificationProvider notificationProvider = (NotificationProvider) ServiceLocator.getBean("notificationProvider");
      MailMessageBuilder mail = new MailMessageBuilder();
      mail.setService((MailingService) ServiceLocator.getBean("mailingService"));
      mail.addTo(email, (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null));
      // The sender address and name come from the notification provider, with null as its
      // argument.
      mail.setFrom(notificationProvider.getFromEmailFor(null), notificationProvider.getFromPersonalFor(null));
      mail.setSubject(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("VcsChange.Integration_notification_subject"));
      // The mail carries both a plain-text form derived from the HTML and the HTML itself.
      mail.setText(((IPlainTextUtil) ServiceLocator.getBean("plainTextUtil")).toPlainText(htmlMessage), htmlMessage);
      mail.send();
    }
    String jabberAccount = (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
    if (jabberAccount != null && jabberAccount.length() > 0 && !(isOn(profile, "disableJabberNotifications"))) {
      ((YoutrackJabberService) ServiceLocator.getBean("jabberService")).send(jabberAccount, jabberMessage);
    }
  }

  /**
   * True only when the profile exists and the flag is stored as Boolean.TRUE. A null profile or an
   * unset flag reads as off, so both kinds of notification are on by default.
   */
  private static boolean isOn(Entity profile, String flag) {
    return profile != null && Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(profile, flag, Boolean.class, null));
  }
}
