/*
 * A contact that holds an email address along with its verified flag.
 */
package jetbrains.jetpass.api.authority.profile;

public interface EmailContact extends Contact {

    String getEmail();
}
