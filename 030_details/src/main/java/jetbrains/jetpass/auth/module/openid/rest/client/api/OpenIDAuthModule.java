package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

/**
 * Login through an OpenID 2 provider; the schemas name the attributes the provider sends.
 */
public interface OpenIDAuthModule extends ExternalAuthModule {

    String getEmailSchema();

    void setEmailSchema(String value);

    String getFirstNameSchema();

    void setFirstNameSchema(String value);

    String getLastNameSchema();

    void setLastNameSchema(String value);

    String getFullNameSchema();

    void setFullNameSchema(String value);

    String getAvatarSchema();

    void setAvatarSchema(String value);

    String getUrlPattern();

    void setUrlPattern(String value);

    String getIconUrl();

    Boolean isEmailVerified();
}
