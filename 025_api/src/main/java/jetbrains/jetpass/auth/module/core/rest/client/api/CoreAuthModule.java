package jetbrains.jetpass.auth.module.core.rest.client.api;

import jetbrains.jetpass.api.authority.module.AuthModule;

/**
 * The built-in password module of the service.
 */
public interface CoreAuthModule extends AuthModule {

    Boolean isRegistrationEnabled();

    Boolean isPasswordRestoreEnabled();

    Boolean isCaptchaEnabled();

    Integer getPasswordStrengthPolicy();
}
