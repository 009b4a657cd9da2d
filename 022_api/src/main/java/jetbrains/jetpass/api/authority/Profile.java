/*
 * A profile holding the avatar, the verified and unverified email, the Jabber contact and the
 * locale; each contact carries the verified flag of Contact.
 */
package jetbrains.jetpass.api.authority;

import jetbrains.jetpass.api.authority.profile.Avatar;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.api.authority.profile.JabberContact;
import jetbrains.jetpass.api.settings.Locale;

public interface Profile {

    Avatar getAvatar();

    EmailContact getEmail();

    EmailContact getUnverifiedEmail();

    JabberContact getJabber();

    Locale getLocale();
}
