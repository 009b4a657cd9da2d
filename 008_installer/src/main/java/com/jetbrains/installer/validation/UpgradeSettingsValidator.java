/*
 * Validates the upgrade settings built from an earlier installation and reports every problem in
 * one ValidationResult without stopping at the first. Without a context, no source has been read,
 * and only that single error is reported. Otherwise the base URL, the four directories, the
 * external Hub URL when one is in use, and the connector settings are checked. The connector
 * checks are shared with BasicSettingsValidator.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettingsContextProvider;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the settings of an upgrade. They need an earlier installation read through a selected
 * upgrade source.
 */
@Component
public class UpgradeSettingsValidator {
  /**
   * The data directory holds the earlier installation's database that the upgrade takes over, so
   * it is shown but not edited.
   */
  private static final Set<String> DISABLED_FIELDS = Collections.singleton(UpgradeSettings.DATA_DIR_PROPERTY);

  @Autowired
  private BundlePropertiesValidator propertiesValidator;

  @NotNull
  public ValidationResult validate(@NotNull UpgradeSettings settings) {
    final ValidationResult result = new ValidationResult();
    final UpgradeSettingsContextProvider context = settings.getContext();
    // extractSettings always sets a context, so null means no upgrade source has been read yet.
    if (context == null) {
      // The same field name DefaultUpgradeHelper uses, so this error appears on the source
      // location input.
      result.addError(ValidationError.UPGRADE_SOURCE_NOT_SELECTED.toErrorInfo("sourceLocation"));
      return result;
    }
    propertiesValidator.checkUrl(settings.getBaseUrl(), UpgradeSettings.BASE_URL_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getDataDir(), UpgradeSettings.DATA_DIR_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getLogsDir(), UpgradeSettings.LOGS_DIR_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getBackupsDir(), UpgradeSettings.BACKUPS_DIR_PROPERTY, result);
    propertiesValidator.checkDirectory(settings.getTempDir(), UpgradeSettings.TEMP_DIR_PROPERTY, result);
    // Checked only when the earlier installation used an external Hub, which is also the only case
    // where extractSettings fills this URL.
    if (context.isExternalHubUsed()) {
      propertiesValidator.checkUrl(settings.getExternalHubUrl(), UpgradeSettings.EXTERNAL_HUB_URL_PROPERTY, result);
    }
    // The old-certificate flag is passed along; extractSettings sets it to true for HTTPS.
    BasicSettingsValidator.validateConnector(settings.getServerConnectorModeSettings(), settings.getSecureContent(),
                                             settings.isUseOldServerCertFlag(), propertiesValidator, result);
    return result;
  }

  @NotNull
  public Set<String> getDisabledFields() {
    // Collections.singleton is immutable, so callers get the same read-only set on each call.
    return DISABLED_FIELDS;
  }
}
