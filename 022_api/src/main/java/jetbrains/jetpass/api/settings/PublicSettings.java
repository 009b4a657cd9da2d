/*
 * Adds to Settings the locale, company logo, login and system messages, end-user agreement and
 * installation type; most getters are @Nullable, so callers must handle absent values.
 */
package jetbrains.jetpass.api.settings;

import org.jetbrains.annotations.Nullable;

public interface PublicSettings extends Settings {

    @Nullable
    Locale getLocale();

    @Nullable
    Boolean isHubMottoHidden();

    @Nullable
    String getCompanyLogo();

    @Nullable
    String getLoginMessage();

    @Nullable
    String getSystemMessage();

    EndUserAgreement getEndUserAgreement();

    @Nullable
    String getInstallationType();

    Boolean isEmailVerificationRequired();
}
