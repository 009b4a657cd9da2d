/*
 * Validates a directory typed as the upgrade source and reads the earlier installation's bundle
 * properties from it. It then turns those properties into the UpgradeSettings the wizard starts
 * the upgrade from. The expected order is validate first, then extractSettings with the location
 * and Properties from a result that has no errors. Both methods report into a ValidationResult
 * under the source location field instead of throwing. Version limits come from the injected
 * WizardBackendConfig, and default ports come from the servlet init parameters.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.KeyCertContent;
import com.jetbrains.installer.model.KeyStoreContent;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.HttpModeSettings;
import com.jetbrains.installer.model.blocks.HttpsModeSettings;
import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettingsContext;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.bundle.util.tls.ServerCertStorageType;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.wizard.WizardInitParameters;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Upgrade from the directory of an earlier bundle installation: its bundle properties
 * (bundle.properties in its configuration directory) give the settings the upgrade starts from.
 */
public class DefaultUpgradeHelper implements BundleUpgradeHelper {
  /**
   * Field name for every error this helper reports, including the version errors found later in
   * extractSettings, so all of them attach to the source location input.
   */
  private static final String SOURCE_LOCATION_FIELD = "sourceLocation";
  /**
   * Directory, inside the installation directory, that the data an earlier upgrade left there is
   * moved to.
   */
  static final String OLD_UPGRADE_DATA_BACKUP_DIR = "old-upgrade-data";

  /**
   * Supplies the minimal version an upgrade may start from; when it gives null, no version limit
   * applies.
   */
  @Autowired
  private WizardBackendConfig wizardBackendConfig;

  /**
   * Only used for its init parameters, which hold the default ports offered in the connector
   * settings.
   */
  @Autowired
  private ServletContext servletContext;

  @NotNull
  @Override
  public UpgradeSourceValidationResult validate(@Nullable UpgradeSource.Type type, @Nullable String sourceLocation) {
    final ValidationResult result = new ValidationResult();
    // A location of only spaces counts as missing, like null; a missing type gives the same error
    // on the location field.
    if (type == null || sourceLocation == null || sourceLocation.trim().isEmpty()) {
      result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(SOURCE_LOCATION_FIELD));
      return new UpgradeSourceValidationResult(result, null, new Properties());
    }
    final Path location;
    try {
      // A relative input resolves against the process working directory and is then normalized.
      // For example, " ../old " typed while running in /opt/inst becomes /opt/old.
      location = Paths.get(sourceLocation.trim()).toAbsolutePath().normalize();
    } catch (InvalidPathException e) {
      result.addError(ValidationError.PATH_INVALID.toErrorInfo(Collections.singletonMap("message", e.getMessage()), SOURCE_LOCATION_FIELD));
      return new UpgradeSourceValidationResult(result, null, new Properties());
    }
    // Files.isDirectory is also false for a regular file, so such a path gets the not-found error
    // too.
    if (!Files.isDirectory(location)) {
      result.addError(ValidationError.UPGRADE_SOURCE_NOT_FOUND.toErrorInfo(SOURCE_LOCATION_FIELD));
      return new UpgradeSourceValidationResult(result, null, new Properties());
    }
    final Properties properties;
    try {
      // An existing directory without the bundle config file is rejected as not an installation,
      // and the error names the missing file.
      final Path bundleConfig = new BundleEnvironment(location).getBundleConfig();
      if (!Files.isRegularFile(bundleConfig)) {
        result.addError(ValidationError.UPGRADE_SOURCE_IS_NOT_INSTALLATION.toErrorInfo(
            Collections.singletonMap("message", bundleConfig + " not found"), SOURCE_LOCATION_FIELD));
        return new UpgradeSourceValidationResult(result, null, new Properties());
      }
      properties = ConfiguratorUtils.loadPropertiesFile(bundleConfig.toFile());
    } catch (Exception e) {
      result.addError(ValidationError.UPGRADE_SOURCE_IS_NOT_INSTALLATION.toErrorInfo(
          Collections.singletonMap("message", String.valueOf(e.getMessage())), SOURCE_LOCATION_FIELD));
      return new UpgradeSourceValidationResult(result, null, new Properties());
    }
    return new UpgradeSourceValidationResult(result, location, properties);
  }

  @Nullable
  @Override
  public UpgradeSettings extractSettings(@NotNull UpgradeSource.Type type, @NotNull Path preparedSourceLocation,
                                         @NotNull Properties properties, @NotNull ValidationResult result) {
    // The version the earlier installation last started with. When parseVersion gives null,
    // extraction stops with an unknown-version error and returns null.
    final String oldVersionString = properties.getProperty(BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName());
    final Version oldVersion = Version.parseVersion(oldVersionString);
    if (oldVersion == null) {
      result.addError(ValidationError.UPGRADE_SOURCE_VERSION_UNKNOWN.toErrorInfo(SOURCE_LOCATION_FIELD));
      return null;
    }
    final Version minimalVersion = wizardBackendConfig.getProductUpgradeMinimalVersion();
    // Example: with an old version of 1.0 and a minimal version of 2.0, both values fill the
    // template, giving "Upgrade from version 1.0 is not supported; the minimal version is 2.0".
    if (minimalVersion != null && oldVersion.isLesser(minimalVersion)) {
      final Map<String, String> params = new HashMap<>();
      params.put("version", oldVersion.toString());
      params.put("minimalVersion", minimalVersion.toString());
      result.addError(ValidationError.UPGRADE_SOURCE_VERSION_NOT_SUPPORTED.toErrorInfo(params, SOURCE_LOCATION_FIELD));
      return null;
    }

    final UpgradeSettings settings = new UpgradeSettings();
    // Values are copied as raw strings; UpgradeSettingsValidator checks them later, so a missing
    // property is not an error here.
    settings.setDataDir(PathInfo.ensureEndsAsDir(get(properties, BundleProperty.DATA_DIR)));
    settings.setLogsDir(PathInfo.ensureEndsAsDir(get(properties, BundleProperty.LOGS_DIR)));
    settings.setBackupsDir(PathInfo.ensureEndsAsDir(get(properties, BundleProperty.BACKUPS_DIR)));
    settings.setTempDir(PathInfo.ensureEndsAsDir(get(properties, BundleProperty.TEMP_DIR)));
    settings.setBaseUrl(get(properties, BundleProperty.BASE_URL));

    // An external Hub counts as used only when the property that disables the bundled hub service
    // parses as true. A missing or other value means false. The Hub URL is read only in that case.
    final boolean externalHubUsed = Boolean.parseBoolean(properties.getProperty(BundleProperty.constructDisableServiceProperty("hub", false)));
    if (externalHubUsed) {
      settings.setExternalHubUrl(get(properties, BundleProperty.HUB_URL));
    }

    // HTTPS is chosen only when the secure mode equals the TLS name exactly; any other value, or
    // none, gives HTTP.
    final boolean tls = SecureMode.TLS.getName().equals(get(properties, BundleProperty.SECURE_MODE));
    final ServerConnectorModeSettings connector;
    if (tls) {
      final HttpsModeSettings https = new HttpsModeSettings();
      // In HTTPS mode the old listen port becomes the secure port, and the redirect port and flag
      // come from their own properties.
      https.setSecureListenPort(get(properties, BundleProperty.LISTEN_PORT));
      https.setNonSecureRedirectListenPort(get(properties, BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT));
      https.setRedirectionFromHttpEnabled(Boolean.parseBoolean(get(properties, BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG)));
      connector = https;
    } else {
      final HttpModeSettings http = new HttpModeSettings();
      http.setNonSecureListenPort(get(properties, BundleProperty.LISTEN_PORT));
      connector = http;
    }
    // These apply to both modes. getInitParameter gives null for a parameter that is not set.
    connector.setListenAddress(get(properties, BundleProperty.LISTEN_ADDRESS));
    connector.setDefaultNonSecureListenPort(servletContext.getInitParameter(WizardInitParameters.DEFAULT_NON_SECURE_PORT));
    connector.setDefaultSecureListenPort(servletContext.getInitParameter(WizardInitParameters.DEFAULT_SECURE_PORT));
    connector.setDefaultRedirectionFromHttpFlag(Boolean.parseBoolean(get(properties, BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG)));
    settings.setServerConnectorModeSettings(connector);

    // With HTTPS the earlier installation's server certificate stays in use unless a new one is
    // uploaded.
    settings.setUseOldServerCertFlag(tls);
    // The private-key-and-certificate storage type selects KeyCertContent; any other value,
    // including a missing one, selects KeyStoreContent. Both start empty.
    settings.setSecureContent(ServerCertStorageType.PRIVATE_KEY_AND_CERT.getName().equals(get(properties, BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE))
                              ? new KeyCertContent() : new KeyStoreContent());

    final UpgradeSettingsContext context = new UpgradeSettingsContext();
    context.setOldProductVersion(oldVersionString);
    final Properties extracted = new Properties();
    // Each property is copied under the same name with BUNDLE_PREFIX in front; stringPropertyNames
    // skips entries whose key or value is not a String.
    for (String name : properties.stringPropertyNames()) {
      extracted.setProperty(BundleProperty.BUNDLE_PREFIX + name, properties.getProperty(name));
    }
    context.setExtractedProperties(extracted);
    context.setExternalHubUsed(externalHubUsed);
    context.setIsRestore(false);
    settings.setContext(context);
    return settings;
  }

  @NotNull
  @Override
  public Path getOldUpgradeDataBackupDirectory(@NotNull Path installationDirectory) throws UpgradeValidationException {
    // The installation directory must already exist. The returned subdirectory is only resolved,
    // never created here.
    if (!Files.isDirectory(installationDirectory)) {
      throw new UpgradeValidationException("Installation directory " + installationDirectory + " does not exist");
    }
    return installationDirectory.resolve(OLD_UPGRADE_DATA_BACKUP_DIR);
  }

  @Nullable
  private static String get(@NotNull Properties properties, @NotNull BundleProperty property) {
    return properties.getProperty(property.getName());
  }
}
