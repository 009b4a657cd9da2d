package jetbrains.jetpass.auth.module.saml.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A SAML identity of a user: the NameID the identity provider sent, and the login and name read from its attributes.
 */
public interface SamlUserDetails extends UserDetails {

    String getNameId();

    String getLogin();

    String getFullName();
}
