package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * An OpenID identity of a user.
 */
public interface OpenIDUserDetails extends UserDetails {

    String getIdentifier();

    String getFullName();
}
