/*
 * Checks a BasicSettings submission and gathers every problem into one ValidationResult instead of
 * stopping at the first. URL and directory checks go to BundlePropertiesValidator, and the locale
 * is checked against WizardBackendConfig's list. Connector and certificate checks go through the
 * static validateConnector, which takes all its inputs as arguments. Each error names its client
 * field using BasicSettings' constants.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.service.util.SecureMode;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the basic settings of a fresh installation.
 */
@Component
public class BasicSettingsValidator {
  @Autowired
  private BundlePropertiesValidator propertiesValidator;

  @Autowired
  private WizardBackendConfig wizardBackendConfig;

  @NotNull
  public ValidationResult validate(@NotNull BasicSettings settings) {
    final ValidationResult result = new ValidationResult();
    propertiesValidator.checkUrl(settings.getBaseUrl(), BasicSettings.BASE_URL_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getDataDir(), BasicSettings.DATA_DIR_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getLogsDir(), BasicSettings.LOGS_DIR_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getBackupsDir(), BasicSettings.BACKUPS_DIR_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getTempDir(), BasicSettings.TEMP_DIR_PROPERTY, result);

    final Collection<String> locales = wizardBackendConfig.getProductLocales();
    // A null or empty locale list accepts any locale, even none. With ["en", "de"] configured,
    // "fr" or a missing locale is refused.
    if (locales != null && !locales.isEmpty() && !locales.contains(settings.getProductLocale())) {
      result.addError(ValidationError.LOCALE_UNSUPPORTED.toErrorInfo(BasicSettings.PRODUCT_LOCALE_PROPERTY));
    }

    // Runs after the field checks, so connector and certificate errors add to those already
    // collected.
    validateConnector(settings.getServerConnectorModeSettings(), settings.getSecureContent(),
                      settings.isUseOldServerCertFlag(), propertiesValidator, result);
    return result;
  }

  /**
   * Checks the path of one of the directories.
   *
   * @return the error, or null when the path is fine
   */
  @Nullable
  public ErrorInfo checkPath(@Nullable String path, @NotNull String dirProperty) {
    // Uses the overload that returns the error, so nothing is added to any result.
    return propertiesValidator.checkDirectory(path, dirProperty);
  }

  /**
   * The connector must be given. With HTTPS, the server certificate must be given and valid unless
   * the earlier installation's certificate is kept.
   */
  static void validateConnector(@Nullable ServerConnectorModeSettings connector,
                                @Nullable SecureContent secureContent,
                                boolean useOldServerCert,
                                @NotNull BundlePropertiesValidator propertiesValidator,
                                @NotNull ValidationResult result) {
    // A missing connector ends the check here, since neither its own validation nor the
    // certificate rule can run without a mode.
    if (connector == null) {
      result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("serverConnectorModeSettings"));
      return;
    }
    connector.validate(propertiesValidator, result);
    // For example, HTTPS with the old-certificate flag set passes with a null secureContent, and
    // HTTP never asks for a certificate.
    if (connector.getSecureMode() == SecureMode.TLS && !useOldServerCert) {
      if (secureContent == null) {
        result.addError(ValidationError.SECURE_CONTENT_REQUIRED.toErrorInfo("secureContent"));
      } else {
        secureContent.validate(result);
      }
    }
  }
}
