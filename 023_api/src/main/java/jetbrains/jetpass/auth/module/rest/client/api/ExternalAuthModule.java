package jetbrains.jetpass.auth.module.rest.client.api;

import jetbrains.jetpass.api.authority.module.UserCreationAuthModule;

/**
 * An auth module that checks users against an outside system; timeouts are in milliseconds.
 */
public interface ExternalAuthModule extends UserCreationAuthModule {

    Boolean isAllowedToSavePassword();

    Integer getReadTimeout();

    Integer getConnectionTimeout();
}
