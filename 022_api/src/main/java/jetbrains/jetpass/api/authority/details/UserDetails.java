/*
 * Details of a user tied to one auth module, which is given both as an object and by name. They
 * also hold an email and the time, address and user agent of the last access.
 */
package jetbrains.jetpass.api.authority.details;

import java.util.Calendar;
import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;

public interface UserDetails extends IdItem {

    User getUser();

    AuthModule getAuthModule();

    String getAuthModuleName();

    EmailContact getEmail();

    Calendar getLastAccessTime();

    String getLastAccessAddress();

    String getLastAccessUserAgent();
}
