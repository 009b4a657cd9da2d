/*
 * Holds the settings the installer wizard backend reads while it runs: the wizard token and where
 * it is stored, product and version details, upgrade state, keystore and bundle service
 * credentials, directories and feature flags. The short constructor fills every optional setting
 * with a fixed default and delegates to the full constructor, which assigns each field once. After
 * construction, only the three completion-URL settings can change through setters; every other
 * value stays as the constructor left it.
 */
package com.jetbrains.installer.model;

import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.service.util.Version;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Objects of this class are built in one step by a constructor and then read through getters; no
 * field gets any check or normalisation here apart from the version parsing and the read-only
 * wrapping of enabled services.
 */
public class WizardBackendConfig {

  @NotNull
  private final String wizardToken;
  @NotNull
  private final Path wizardTokenStorage;
  /**
   * These three completion-URL fields are the only ones with setters, so later code can change
   * what is shown after completion without rebuilding the config.
   */
  private String urlToShowAfterCompletion;
  private String urlToShowAfterCompletionContext;
  private boolean urlToShowDependsOnBundlePort;
  private String installationUser;
  @NotNull
  private BundleInstallationType installationType;
  @NotNull
  private final String productFullVersion;
  private String productName;
  private String productPresentationName;
  /**
   * Kept as a parsed Version rather than the string the constructor receives, so callers compare
   * against an already parsed value.
   */
  private Version productUpgradeMinimalVersion;
  private String productScriptPath;
  private boolean externalHubPermitted;
  private boolean upgradeAvailable;
  private String productManufacturer;
  private String wizardBaseUrl;
  /**
   * Stored as passed in, without wrapping or copying, unlike enabledProductServices.
   */
  private Collection<String> productLocales;
  private boolean listenAddressEditableFlag;
  private String bundleServiceId;
  private String bundleServiceSecret;
  private String hubConfiguratorConfigFile;
  private String hubConfiguratorConfigFileInBackup;
  /**
   * The keystore path and password are required, while the key entries password may be null.
   */
  @NotNull
  private final String additionalKeystorePath;
  @NotNull
  private final String additionalKeystorePassword;
  private String additionalKeystoreKeyEntriesPassword;
  private boolean upgradeDetected;

  private String productPreviousFullVersion;
  private String installationDirectory;
  private String upgradeHelpLink;
  private String defaultUpgradeSourceLocation;

  @NotNull
  private Path confDir;
  @NotNull
  private Path bundleLogsDir;
  /**
   * Holds a read-only view over the collection given to the constructor, not a separate copy.
   */
  @NotNull
  private final Collection<String> enabledProductServices;
  private final String whatsNewPageLink;

  private String tlsFilesGenerationPageLink;

  /**
   * Both flags are final, so they are fixed for the life of the object.
   */
  private final boolean forceWarningOnInvalidBaseUrlFlag;
  private final boolean httpsFeatureFlag;

  /**
   * The parameter order here differs from the full constructor, where installationType comes
   * before productFullVersion and the keystore values come much later, so arguments must be
   * matched by name and not copied across by position.
   */
  public WizardBackendConfig(
      @NotNull String wizardToken,
      @NotNull Path wizardTokenStorage,
      @NotNull String additionalKeystorePath,
      @NotNull String additionalKeystorePassword,
      @NotNull String productFullVersion,
      @NotNull BundleInstallationType installationType,
      @NotNull Collection<String> enabledProductServices,
      @NotNull Path confDir,
      @NotNull Path bundleLogsDir
  ) {
    // The arguments are positional and must line up with all 37 parameters of the full
    // constructor; for example, the emptySet at position 17 fills productLocales, and the true at
    // position 36 turns the HTTPS flag on, while the force-warning flag before it stays false.
    this(
        wizardToken,
        wizardTokenStorage,
        null,
        null,
        false,
        null,
        installationType,
        productFullVersion,
        null,
        null,
        null,
        null,
        false,
        false,
        null,
        null,
        Collections.emptySet(),
        false,
        null,
        null,
        null,
        null,
        additionalKeystorePath,
        additionalKeystorePassword,
        null,
        false,
        null,
        null,
        null,
        null,
        enabledProductServices,
        null, confDir, bundleLogsDir, false, true, null
    );
  }

  public WizardBackendConfig(
      @NotNull String wizardToken,
      @NotNull Path wizardTokenStorage,
      String urlToShowAfterCompletion,
      String urlToShowAfterCompletionContext,
      boolean urlToShowDependsOnBundlePort,
      String installationUser,
      @NotNull BundleInstallationType installationType,
      @NotNull String productFullVersion,
      String productName,
      String productPresentationName,
      String productUpgradeMinimalVersion,
      String productScriptPath,
      boolean externalHubPermitted,
      boolean upgradeAvailable,
      String productManufacturer,
      String wizardBaseUrl,
      Collection<String> productLocales,
      boolean listenAddressEditableFlag,
      String bundleServiceId,
      String bundleServiceSecret,
      String hubConfiguratorConfigFile,
      String hubConfiguratorConfigFileInBackup,
      @NotNull String additionalKeystorePath,
      @NotNull String additionalKeystorePassword,
      String additionalKeystoreKeyEntriesPassword,
      boolean upgradeDetected,
      String productPreviousFullVersion,
      String installationDirectory,
      String upgradeHelpLink,
      String defaultUpgradeSourceLocation,
      @NotNull Collection<String> enabledProductServices,
      String whatsNewPageLink,
      @NotNull Path confDir,
      @NotNull Path bundleLogsDir,
      boolean forceWarningOnInvalidBaseUrlFlag,
      boolean httpsFeatureFlag,
      String tlsFilesGenerationPageLink
  ) {
    this.wizardToken = wizardToken;
    this.wizardTokenStorage = wizardTokenStorage;
    this.urlToShowAfterCompletion = urlToShowAfterCompletion;
    this.urlToShowAfterCompletionContext = urlToShowAfterCompletionContext;
    this.urlToShowDependsOnBundlePort = urlToShowDependsOnBundlePort;
    this.installationUser = installationUser;

    this.productFullVersion = productFullVersion;
    this.productName = productName;
    this.productPresentationName = productPresentationName;
    // Only the parsed result is kept; the raw string passed in is not stored anywhere, so its text
    // cannot be read back from this object.
    this.productUpgradeMinimalVersion = Version.parseVersion(productUpgradeMinimalVersion);
    this.productScriptPath = productScriptPath;
    this.externalHubPermitted = externalHubPermitted;
    this.upgradeAvailable = upgradeAvailable;
    this.productManufacturer = productManufacturer;
    this.wizardBaseUrl = wizardBaseUrl;
    // A caller that later changes this collection changes what getProductLocales returns.
    this.productLocales = productLocales;
    this.listenAddressEditableFlag = listenAddressEditableFlag;
    this.bundleServiceId = bundleServiceId;
    this.bundleServiceSecret = bundleServiceSecret;
    this.hubConfiguratorConfigFile = hubConfiguratorConfigFile;
    this.hubConfiguratorConfigFileInBackup = hubConfiguratorConfigFileInBackup;
    this.additionalKeystorePath = additionalKeystorePath;
    this.additionalKeystorePassword = additionalKeystorePassword;
    this.additionalKeystoreKeyEntriesPassword = additionalKeystoreKeyEntriesPassword;

    this.upgradeDetected = upgradeDetected;
    this.productPreviousFullVersion = productPreviousFullVersion;
    this.installationDirectory = installationDirectory;
    this.upgradeHelpLink = upgradeHelpLink;
    this.defaultUpgradeSourceLocation = defaultUpgradeSourceLocation;

    this.installationType = installationType;
    // Wrapping blocks add and remove calls made through the getter, but changes the caller makes
    // to the original collection still show through the view.
    this.enabledProductServices = Collections.unmodifiableCollection(enabledProductServices);
    this.whatsNewPageLink = whatsNewPageLink;

    this.confDir = confDir;
    this.bundleLogsDir = bundleLogsDir;

    this.forceWarningOnInvalidBaseUrlFlag = forceWarningOnInvalidBaseUrlFlag;
    this.httpsFeatureFlag = httpsFeatureFlag;
    this.tlsFilesGenerationPageLink = tlsFilesGenerationPageLink;
  }

  @NotNull
  public String getWizardToken() {
    return wizardToken;
  }

  @NotNull
  public Path getWizardTokenStorage() {
    return wizardTokenStorage;
  }

  public String getUrlToShowAfterCompletion() {
    return urlToShowAfterCompletion;
  }

  /**
   * Together with the two setters below, this is the only way to change state after construction.
   */
  public void setUrlToShowAfterCompletion(String urlToShowAfterCompletion) {
    this.urlToShowAfterCompletion = urlToShowAfterCompletion;
  }

  /**
   * False when built with the short constructor, unless set later.
   */
  public boolean isUrlToShowDependsOnBundlePort() {
    return urlToShowDependsOnBundlePort;
  }

  public void setUrlToShowDependsOnBundlePort(boolean urlToShowDependsOnBundlePort) {
    this.urlToShowDependsOnBundlePort = urlToShowDependsOnBundlePort;
  }

  public String getInstallationUser() {
    return installationUser;
  }

  @NotNull
  public String getProductFullVersion() {
    return productFullVersion;
  }

  public String getUrlToShowAfterCompletionContext() {
    return urlToShowAfterCompletionContext;
  }

  public void setUrlToShowAfterCompletionContext(String urlToShowAfterCompletionContext) {
    this.urlToShowAfterCompletionContext = urlToShowAfterCompletionContext;
  }

  public String getProductPresentationName() {
    return productPresentationName;
  }

  public boolean isExternalHubPermitted() {
    return externalHubPermitted;
  }

  public boolean isUpgradeAvailable() {
    return upgradeAvailable;
  }

  public String getProductName() {
    return productName;
  }

  public String getProductManufacturer() {
    return productManufacturer;
  }

  public String getWizardBaseUrl() {
    return wizardBaseUrl;
  }

  /**
   * With the short constructor this is an empty immutable set; with the full one it is the
   * caller's own collection and may be null.
   */
  public Collection<String> getProductLocales() {
    return productLocales;
  }

  public boolean isListenAddressEditableFlag() {
    return listenAddressEditableFlag;
  }

  public String getBundleServiceId() {
    return bundleServiceId;
  }

  /**
   * Returned as the plain string stored at construction; null when built with the short
   * constructor.
   */
  public String getBundleServiceSecret() {
    return bundleServiceSecret;
  }

  public String getHubConfiguratorConfigFile() {
    return hubConfiguratorConfigFile;
  }

  public String getHubConfiguratorConfigFileInBackup() {
    return hubConfiguratorConfigFileInBackup;
  }

  @NotNull
  public String getAdditionalKeystorePath() {
    return additionalKeystorePath;
  }

  @NotNull
  public String getAdditionalKeystorePassword() {
    return additionalKeystorePassword;
  }

  /**
   * Null whenever the short constructor was used, since it passes null for this setting.
   */
  @Nullable
  public String getAdditionalKeystoreKeyEntriesPassword() {
    return additionalKeystoreKeyEntriesPassword;
  }

  public boolean isUpgradeDetected() {
    return upgradeDetected;
  }

  /**
   * Null unless the full constructor supplied a value, as the short one passes null.
   */
  public String getProductPreviousFullVersion() {
    return productPreviousFullVersion;
  }

  public String getInstallationDirectory() {
    return installationDirectory;
  }

  public String getUpgradeHelpLink() {
    return upgradeHelpLink;
  }

  public String getDefaultUpgradeSourceLocation() {
    return defaultUpgradeSourceLocation;
  }

  public String getProductScriptPath() {
    return productScriptPath;
  }

  @NotNull
  public BundleInstallationType getInstallationType() {
    return installationType;
  }

  /**
   * Calling add or remove on the returned collection throws UnsupportedOperationException because
   * of the unmodifiable wrapper.
   */
  @NotNull
  public Collection<String> getEnabledProductServices() {
    return enabledProductServices;
  }

  /**
   * Returns the value that Version.parseVersion produced in the constructor from the
   * minimal-version string.
   */
  public Version getProductUpgradeMinimalVersion() {
    return productUpgradeMinimalVersion;
  }

  public String getWhatsNewPageLink() {
    return whatsNewPageLink;
  }

  @NotNull
  public Path getConfDir() {
    return confDir;
  }

  @NotNull
  public Path getBundleLogsDir() {
    return bundleLogsDir;
  }

  /**
   * False by default with the short constructor.
   */
  public boolean isForceWarningOnInvalidBaseUrlFlag() {
    return forceWarningOnInvalidBaseUrlFlag;
  }

  /**
   * True by default with the short constructor, which makes it the only flag set to true there.
   */
  public boolean isHttpsFeatureFlag() {
    return httpsFeatureFlag;
  }

  /**
   * Null with the short constructor; the full constructor takes it as its final parameter.
   */
  public String getTlsFilesGenerationPageLink() {
    return tlsFilesGenerationPageLink;
  }
}
