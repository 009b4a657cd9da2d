/*
 * User details of the JBA kind: login, full name and a change-password URL.
 */
package jetbrains.jetpass.auth.module.jba.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface JBAUserDetails extends UserDetails {

    String getLogin();

    String getFullName();

    String getChangePasswordUrl();
}
