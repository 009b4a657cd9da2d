package jetbrains.jetpass.auth.module.core.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * Password details of a user who logs in with a login name.
 */
public interface LoginUserDetails extends UserDetails {

    String getLogin();
}
