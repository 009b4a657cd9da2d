/*
 * An outgoing mail for one user, with its subject, HTML body and unsubscribe URL.
 */
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.authority.User;

public interface SMTPMessage {

    User getTo();

    String getSubject();

    String getHtmlText();

    String getUnsubscribeURL();
}
