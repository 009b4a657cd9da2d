/*
 * A contact that holds a Jabber address along with its verified flag.
 */
package jetbrains.jetpass.api.authority.profile;

public interface JabberContact extends Contact {

    String getJabber();
}
