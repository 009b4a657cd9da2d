/*
 * A contact whose verified flag is a boxed Boolean, so it can be null.
 */
package jetbrains.jetpass.api.authority.profile;

public interface Contact {

    Boolean isVerified();
}
