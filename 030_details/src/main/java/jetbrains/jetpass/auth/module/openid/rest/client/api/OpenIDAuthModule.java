package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

/**
 * Login through an OpenID 2 provider; the schemas name the attributes the provider sends.
 */
public interface OpenIDAuthModule extends ExternalAuthModule {

    String getEmailSchema();

    String getFirstNameSchema();

    String getLastNameSchema();

    String getFullNameSchema();

    String getAvatarSchema();

    String getUrlPattern();

    String getIconUrl();

    Boolean isEmailVerified();
}
