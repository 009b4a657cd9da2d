/*
 * Builds the Spring MVC setup and the singleton beans of an installation wizard, deriving most of
 * them from servlet context init parameters. getWizardBackendConfig and getBundleDefaults read
 * those parameters, and required ones throw IllegalStateException when absent. The settings, hub,
 * license and upgrade beans are then filled from these two objects. Because the class is a full
 * @Configuration, a call from one @Bean method to another returns the container's shared instance
 * rather than a new object, so every consumer sees the same config, defaults and upgrade helper.
 * The web layer gets the default message converters with a tuned Jackson mapper, a no-cache
 * interceptor and an authentication interceptor.
 */
package com.jetbrains.installer.config;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.util.auth.Authenticator;
import com.jetbrains.bundle.util.auth.impl.SimpleAuthenticator;
import com.jetbrains.bundle.util.tls.ServerCertStorageType;
import com.jetbrains.installer.database.ExodusExplorer;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.LicenseAgreementsInfo;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.AdditionalKeystoreWrapper;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.CommonSettings;
import com.jetbrains.installer.model.blocks.DumpOnInstall;
import com.jetbrains.installer.model.blocks.DumpOnUpgrade;
import com.jetbrains.installer.model.blocks.HttpModeSettings;
import com.jetbrains.installer.model.blocks.HttpsModeSettings;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeysInfo;
import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.rest.UpgradeSourceResource;
import com.jetbrains.installer.util.WizardHubUtil;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.DefaultUpgradeHelper;
import com.jetbrains.installer.validation.HubUpgradeHelper;
import com.jetbrains.installer.validation.UpgradeSourceValidationResult;
import com.jetbrains.installer.validation.UpgradeValidationException;
import com.jetbrains.installer.validation.UpsourceUpgradeHelper;
import com.jetbrains.installer.validation.YouTrackUpgradeHelper;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.WebContentInterceptor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@Configuration
public class AppConfig extends WebMvcConfigurationSupport {
  /**
   * Logger keyed by the runtime class, so a subclass of this configuration logs under its own
   * name.
   */
  protected final Logger LOG = LoggerFactory.getLogger(getClass());
  /**
   * Sole locale of the wizard's own UI, and the fallback product locale when the bundle default is
   * not among the product locales.
   */
  public static final String DEFAULT_LOCALE = "en-US";

  /**
   * Source of every init parameter read in this class; every bean method that reads a parameter
   * goes through it.
   */
  @Autowired
  ServletContext context;

  /**
   * Shared mutable flag that starts false; as a singleton bean, the same AtomicBoolean goes to
   * every component that injects it by name, so a change made by one is seen by all.
   */
  @Bean(name = "isFinished")
  AtomicBoolean getFinished() {
    return new AtomicBoolean(false);
  }

  /**
   * Same pattern as isFinished: one shared flag, false until some component sets it.
   */
  @Bean(name = "upgradeMode")
  AtomicBoolean getUpgradeMode() {
    return new AtomicBoolean(false);
  }

  @Bean(name = "exodusExplorer")
  ExodusExplorer getDatabaseExplorer() {
    return new ExodusExplorer();
  }

  /**
   * Built by the same initBasicSettings as the basicSettings bean, but as a separate instance.
   */
  @Bean(name = "defaultBasicSettings")
  BasicSettings getDefaultBasicSettings() {
    BasicSettings defaultBasicSettings = new BasicSettings();
    initBasicSettings(defaultBasicSettings);
    return defaultBasicSettings;
  }

  /**
   * Built like licenseKeys, but as a separate instance.
   */
  @Bean(name = "defaultLicenseKeys")
  LicenseKeysInfo getDefaultLicenseKeys() {
    LicenseKeysInfo defaultLicenseKeysInfo = new LicenseKeysInfo();
    initLicenseKeysInfo(defaultLicenseKeysInfo);
    return defaultLicenseKeysInfo;
  }

  /**
   * Built like hubSettings, but as a separate instance.
   */
  @Bean(name = "defaultHubSettings")
  HubSettings getDefaultHubSettings() {
    HubSettings defaultHubSettings = new HubSettings();
    initHubSettings(defaultHubSettings);
    return defaultHubSettings;
  }

  /**
   * A second UpgradeSource, initialised the same way as upgradeSource but held as a separate bean.
   */
  @Bean(name = "defaultUpgradeSource")
  UpgradeSource getDefaultUpgradeSource() {
    UpgradeSource defaultUpgradeSource = new UpgradeSource();
    initUpgradeSource(defaultUpgradeSource);
    return defaultUpgradeSource;
  }

  @Bean(name = "defaultUpgradeSettings")
  UpgradeSettings getDefaultUpgradeSettings() {
    UpgradeSettings settings = new UpgradeSettings();
    // getDefaultUpgradeSource is itself a bean method, so this uses the shared
    // defaultUpgradeSource instance, just as upgradeSettings is derived from upgradeSource.
    initUpgradeSettings(settings, getDefaultUpgradeSource());
    return settings;
  }

  /**
   * Picks the upgrade helper by product name without regard to case, so "YouTrack" and "HUB" both
   * match. Any other name logs a warning and falls back to DefaultUpgradeHelper. The name comes
   * from a required init parameter, so it is never null here.
   */
  @Bean
  BundleUpgradeHelper getUpgradeHelper() {
    final String productName = getWizardBackendConfig().getProductName();

    if ("youtrack".equalsIgnoreCase(productName)) {
      final YouTrackUpgradeHelper youTrackUpgradeHelper = new YouTrackUpgradeHelper();

      return youTrackUpgradeHelper;
    }
    if ("hub".equalsIgnoreCase(productName)) {
      return new HubUpgradeHelper();
    }
    if ("upsource".equalsIgnoreCase(productName)) {
      return new UpsourceUpgradeHelper();
    }

    LOG.warn("No special upgrade helper found! DefaultUpgradeHelper will be used.");
    return new DefaultUpgradeHelper();
  }

  /**
   * Collects install-time defaults from "jetbrains.bundle.<name>.default" init parameters. A
   * missing optional parameter leaves its field null, and Boolean.valueOf of a missing flag gives
   * false.
   */
  @Bean
  BundleDefaults getBundleDefaults() {
    final BundleDefaults defaults = new BundleDefaults();

    defaults.setDataDir(getBundlePropertyDefault(BundleProperty.DATA_DIR.getName()));
    defaults.setBackupsDir(getBundlePropertyDefault(BundleProperty.BACKUPS_DIR.getName()));
    defaults.setLogsDir(getBundlePropertyDefault(BundleProperty.LOGS_DIR.getName()));
    defaults.setTempDir(getBundlePropertyDefault(BundleProperty.TEMP_DIR.getName()));

    final String baseUrl = getBundlePropertyDefault(BundleProperty.BASE_URL.getName());
    defaults.setBaseUrl(UrlUtil.trimSlashes(baseUrl));
    defaults.setBundleListenPort(getBundlePropertyDefault(BundleProperty.LISTEN_PORT.getName()));

    defaults.setTlsServerCertKeyStorePassword(getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName()));
    defaults.setTlsServerCertKeyStoreKeyAlias(getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName()));
    defaults.setTlsServerCertKeyStoreKeyPassword(getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName()));

    final String tlsRedirectionFromHttpFlag = getBundlePropertyDefault(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName());
    defaults.setTlsRedirectionFromHttpFlag(tlsRedirectionFromHttpFlag);
    defaults.setTlsRedirectionFromHttpListenPort(getBundlePropertyDefault(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName()));

    // Both ports are required, and a missing one aborts bean creation with IllegalStateException.
    // Because Boolean.valueOf(null) is false, an absent redirection flag turns redirection off.
    final String defaultNonSecurePort = getRequiredInitParameter("jetbrains.bundle.default-non-secure-port");
    final String defaultSecurePort = getRequiredInitParameter("jetbrains.bundle.default-secure-port");
    final ServerConnectorModeSettings connectorSettings = getDefaultServerConnectorModeSettings(defaultNonSecurePort, defaultSecurePort, Boolean.valueOf(tlsRedirectionFromHttpFlag));
    defaults.setServerConnectorModeSettings(connectorSettings);

    // An absent storage type falls back to the KEYSTORE name.
    final String defaultServerCertStorageType = getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName(), ServerCertStorageType.KEYSTORE.getName());
    defaults.setServerCertStorageType(defaultServerCertStorageType);

    // SecureContent is built from the partly filled defaults, so only the fields set above are in
    // place when it is created; root user, hub and anonymous flags and locale are not yet set at
    // this point.
    final SecureContent secureContent = SecureContent.createDefaultSecureContent(defaults);
    defaults.setSecureContent(secureContent);

    defaults.setUseOldServerCertFlag(false);

    defaults.setRootUser(getBundlePropertyDefault(BundleProperty.ROOT_USER.getName()));
    // The internal hub is disabled by default only when the hub disable-service default parses as
    // "true", ignoring case. Anonymous access, by contrast, defaults to true when its parameter is
    // absent.
    defaults.setDisableInternalHub(Boolean.valueOf(getBundlePropertyDefault(BundleProperty.constructDisableServiceProperty("hub", false))));
    defaults.setAllowAnonymousAccess(Boolean.valueOf(getBundlePropertyDefault(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getName(), Boolean.TRUE.toString())));

    defaults.setLocale(getBundlePropertyDefault(BundleProperty.LOCALE.getName()));

    return defaults;
  }

  /**
   * Builds the connector mode from the secure-mode default, which is DISABLE when absent. DISABLE
   * yields HttpModeSettings on the non-secure port; TLS yields HttpsModeSettings on the secure
   * port, with the non-secure port kept for HTTP redirection. Any other value throws
   * IllegalStateException. Both default ports and the redirect flag are then recorded on either
   * kind, so an HTTP-mode object still carries the secure-port default and vice versa.
   */
  @NotNull
  private ServerConnectorModeSettings getDefaultServerConnectorModeSettings(String defaultNonSecurePort,
                                                                            String defaultSecurePort,
                                                                            boolean tlsRedirectionFromHttpFlag) {
    final ServerConnectorModeSettings connectorSettings;
    final String defaultSecureMode = getBundlePropertyDefault(BundleProperty.SECURE_MODE.getName(), SecureMode.DISABLE.getName());

    if (SecureMode.DISABLE.getName().equals(defaultSecureMode)) {
      final HttpModeSettings httpSettings = new HttpModeSettings();
      httpSettings.setNonSecureListenPort(defaultNonSecurePort);
      connectorSettings = httpSettings;
    } else if (SecureMode.TLS.getName().equals(defaultSecureMode)) {
      final HttpsModeSettings httpsSettings = new HttpsModeSettings();
      httpsSettings.setSecureListenPort(defaultSecurePort);
      httpsSettings.setNonSecureRedirectListenPort(defaultNonSecurePort);
      httpsSettings.setRedirectionFromHttpEnabled(tlsRedirectionFromHttpFlag);

      connectorSettings = httpsSettings;
    } else {
      throw new IllegalStateException("Unsupported secure mode: " + defaultSecureMode);
    }
    connectorSettings.setListenAddress(getBundlePropertyDefault(BundleProperty.LISTEN_ADDRESS.getName()));
    connectorSettings.setDefaultNonSecureListenPort(defaultNonSecurePort);
    connectorSettings.setDefaultSecureListenPort(defaultSecurePort);
    connectorSettings.setDefaultRedirectionFromHttpFlag(tlsRedirectionFromHttpFlag);
    return connectorSettings;
  }

  /**
   * Re-declares the inherited handler adapter factory as a bean of this class and delegates to it
   * unchanged.
   */
  @SuppressWarnings("Duplicates")
  @Override
  @Bean
  public RequestMappingHandlerAdapter requestMappingHandlerAdapter() {
    return super.requestMappingHandlerAdapter();
  }

  /**
   * When this hook adds converters, Spring registers only those, so the defaults are added back
   * explicitly here. Every Jackson converter among them then gets the customized mapper.
   */
  @Override
  protected void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
    addDefaultHttpMessageConverters(converters);
    for (HttpMessageConverter c : converters) {
      if (c instanceof MappingJackson2HttpMessageConverter) {
        customizeObjectMapper(((MappingJackson2HttpMessageConverter) c).getObjectMapper());
      }
    }
  }

  private void customizeObjectMapper(@NotNull ObjectMapper objectMapper) {
    // Override a default setting which enables getters-as-setters globally.
    // Getter-as-setter feature is appropriate for leaf beans but causes trouble for bundle's DTO's.
    objectMapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
    // With this off, serializing an unwrapped value that would need a type id omits the id instead
    // of throwing.
    objectMapper.configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);
  }

  @Bean
  WizardHubUtil getWizardHubUtil() {
    return new WizardHubUtil();
  }

  /**
   * Central config shared by most beans here. Required parameters throw IllegalStateException when
   * absent, optional ones pass null, and flags use Boolean.valueOf, so an absent flag means false.
   * BundleInstallationType.valueOf needs the exact constant name or throws
   * IllegalArgumentException. The additional-keystore password fills two argument positions. The
   * enabled-services list is split on commas without trimming, so "a, b" yields "a" and " b".
   */
  @Bean
  WizardBackendConfig getWizardBackendConfig() {
    final String supportedLocales = context.getInitParameter("jetbrains.bundle.wizard.locales");
    final String keyEntriesPassword = getRequiredInitParameter("jetbrains.bundle.additional-keystore-store-password");

    return new WizardBackendConfig(
      getRequiredInitParameter("jetbrains.bundle.wizard.auth.token"),
      Paths.get(getRequiredInitParameter("jetbrains.bundle.wizard.auth.token.storage")),
      getRequiredInitParameter("jetbrains.bundle.wizard.service_for_redirection.url"),
      getRequiredInitParameter("jetbrains.bundle.wizard.service_for_redirection.context"),
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.service_for_redirection.depends_on_bundle_port")),
      context.getInitParameter("jetbrains.bundle.wizard.installation.user"),
      BundleInstallationType.valueOf(getRequiredInitParameter("jetbrains.bundle.wizard.installation.type")),
      getRequiredInitParameter("jetbrains.bundle.wizard.product.full_version"),
      getRequiredInitParameter("jetbrains.bundle.product.name"),
      getRequiredInitParameter("jetbrains.bundle.wizard.product.presentation_name"),
      context.getInitParameter("jetbrains.bundle.product.upgrade.minimal.version"),
      context.getInitParameter("jetbrains.bundle.wizard.product.script.path"),
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.external_hub_permitted")),
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.upgrade_available")),
      context.getInitParameter("jetbrains.bundle.product.manufacturer"),
      getRequiredInitParameter("jetbrains.bundle.wizard.base_url"),
      parseLocales(supportedLocales),
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.listen_address.is_editable")),
      getRequiredInitParameter("jetbrains.bundle.hub-service-id"),
      getRequiredInitParameter("jetbrains.bundle.hub-service-secret"),
      context.getInitParameter("jetbrains.bundle.wizard.hub-configurator-config-file"),
      context.getInitParameter("jetbrains.bundle.wizard.configurator-config-file-in-backup"),
      getRequiredInitParameter("jetbrains.bundle.additional-keystore-path"),
      keyEntriesPassword,
      keyEntriesPassword,
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.upgrade_detected")),
      context.getInitParameter("jetbrains.bundle.wizard.product.previous_full_version"),
      PathInfo.ensureEndsAsDir(getRequiredInitParameter("jetbrains.bundle.wizard.installation.directory")),
      context.getInitParameter("jetbrains.bundle.upgrade.help-link"),
      context.getInitParameter("jetbrains.bundle.upgrade.default-location"),
      Arrays.asList(getRequiredInitParameter("jetbrains.bundle.enabled.product.services").split(",")),
      context.getInitParameter("jetbrains.bundle.whats-new-page-link"),
      Paths.get(getRequiredInitParameter("jetbrains.bundle.conf-path")),
      Paths.get(getRequiredInitParameter("jetbrains.bundle.logs-path")),
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.force-warning-on-invalid-base-url")),
      Boolean.valueOf(context.getInitParameter("jetbrains.bundle.https-feature-flag")),
      context.getInitParameter("jetbrains.bundle.tls-files-generation-help-page-link")
    );
  }

  /**
   * Splits a comma list into trimmed, non-empty locales in their given order and keeps duplicates.
   * Null gives an empty list, and " en-US, ,de-DE " gives [en-US, de-DE].
   */
  @NotNull
  private static Collection<String> parseLocales(String localeListAsString) {
    final Collection<String> resultList = new ArrayList<>();
    if (localeListAsString != null) {
      final String[] locales = localeListAsString.trim().split(",");
      for (String locale : locales) {
        if (!locale.trim().isEmpty()) {
          resultList.add(locale.trim());
        }
      }
    }

    return resultList;
  }

  /**
   * Only a missing parameter is rejected; a present but blank value is returned unchanged.
   */
  @NotNull
  private String getRequiredInitParameter(String name) {
    String value = context.getInitParameter(name);
    if (value == null) {
      throw new IllegalStateException("Servlet context init parameter '" + name + "' must be set");
    }
    return value;
  }

  /**
   * Client-facing wizard description, copied from the shared backend config, with the wizard's own
   * locales kept apart from the product's locales.
   */
  @Bean
  WizardInfo getWizardInfo() {
    WizardBackendConfig backendConfig = getWizardBackendConfig();

    WizardInfo info = new WizardInfo();
    info.setProductPresentationName(backendConfig.getProductPresentationName());
    info.setExternalHubPermitted(backendConfig.isExternalHubPermitted());
    info.setUpgradeAvailable(backendConfig.isUpgradeAvailable());
    info.setProductFullVersion(backendConfig.getProductFullVersion());
    info.setProductManufacturer(backendConfig.getProductManufacturer());
    info.setProductName(backendConfig.getProductName());
    info.setWizardLocales(getWizardLocales());
    info.setAvailableProductLocales(backendConfig.getProductLocales());
    info.setIsListenAddressEditable(backendConfig.isListenAddressEditableFlag());
    info.setProductScriptPath(backendConfig.getProductScriptPath());
    info.setInstallationType(backendConfig.getInstallationType());
    info.setInstallationDirectory(PathInfo.ensureEndsAsDir(backendConfig.getInstallationDirectory()));
    info.setWhatsNewPageLink(backendConfig.getWhatsNewPageLink());
    info.setForceWarningOnInvalidBaseUrlFlag(backendConfig.isForceWarningOnInvalidBaseUrlFlag());
    info.setHttpsFeatureFlag(backendConfig.isHttpsFeatureFlag());
    info.setTlsFilesGenerationPageLink(backendConfig.getTlsFilesGenerationPageLink());

    return info;
  }

  /**
   * Returns a new one-element list holding DEFAULT_LOCALE on every call, independent of the
   * product locales parsed from init parameters.
   */
  private Collection<String> getWizardLocales() {
    // For now, only english strings are available for wizard steps.
    // In the future we can do l18n on wizard level independently from the product instance.

    final Collection<String> locales = new ArrayList<>(1);
    locales.add(DEFAULT_LOCALE);

    return locales;
  }

  /**
   * Working copy of the basic settings, initialised like defaultBasicSettings but as a distinct
   * object.
   */
  @Bean(name = "basicSettings")
  @DumpOnInstall
  BasicSettings getBasicSettings() {
    BasicSettings basicSettings = new BasicSettings();
    initBasicSettings(basicSettings);
    return basicSettings;
  }

  @Bean
  StepsInfo getStepsInfo() {
    return new StepsInfo();
  }

  @Bean
  @DumpOnUpgrade
  @DumpOnInstall
  CommonSettings getCommonSettings() {
    return new CommonSettings();
  }

  /**
   * Takes every directory from the shared BundleDefaults and passes each through
   * PathInfo.ensureEndsAsDir. It turns statistics upload on and picks the product locale with
   * getDefaultProductLocale. Secure content and connector settings come from the same
   * BundleDefaults bean.
   */
  private void initBasicSettings(BasicSettings settings) {
    final WizardBackendConfig config = getWizardBackendConfig();
    BundleDefaults bundleDefaults = getBundleDefaults();

    settings.setBaseUrl(bundleDefaults.getBaseUrl());
    settings.setDataDir(PathInfo.ensureEndsAsDir(bundleDefaults.getDataDir()));
    settings.setBackupsDir(PathInfo.ensureEndsAsDir(bundleDefaults.getBackupsDir()));
    settings.setLogsDir(PathInfo.ensureEndsAsDir(bundleDefaults.getLogsDir()));
    settings.setTempDir(PathInfo.ensureEndsAsDir(bundleDefaults.getTempDir()));
    settings.setStatisticsUpload(true);
    settings.setProductLocale(getDefaultProductLocale(config.getProductLocales(), bundleDefaults));

    settings.setUseOldServerCertFlag(bundleDefaults.isUseOldServerCertFlag());
    settings.setSecureContent(bundleDefaults.getSecureContent());
    settings.setServerConnectorModeSettings(bundleDefaults.getServerConnectorModeSettings());
  }

  /**
   * Working license keys, built like defaultLicenseKeys but as a distinct object.
   */
  @Bean(name = "licenseKeys")
  @DumpOnInstall
  LicenseKeysInfo getLicenseKeys() {
    LicenseKeysInfo licenseKeysInfo = new LicenseKeysInfo();
    initLicenseKeysInfo(licenseKeysInfo);
    return licenseKeysInfo;
  }

  /**
   * Scans every init parameter. Each name that has a service-id prefix and ends in ".license-key"
   * yields one product, whose key, user name and version numbers are read back through prefixed
   * names for that product id.
   */
  private void initLicenseKeysInfo(LicenseKeysInfo info) {
    final Enumeration<String> initParameterNames = context.getInitParameterNames();
    while (initParameterNames.hasMoreElements()) {
      final String paramName = initParameterNames.nextElement();

      final String serviceIdPrefix = PropertiesBasedConfigurationHelper.getHelper().parseServiceIdPrefix(paramName);
      if (serviceIdPrefix != null && paramName.endsWith(".license-key")) {
        // The product id is the second dot-separated segment of the prefix, so a prefix "a.b"
        // gives "b". A prefix with no dot makes the index throw ArrayIndexOutOfBoundsException.
        final String productId = serviceIdPrefix.split(Pattern.quote("."))[1];
        // The assert runs only when assertions are enabled with -ea; otherwise an empty id passes
        // through.
        assert productId.length() > 0;

        final String licenseKey = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "license-key"));
        final String licenseUserName = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "license-user-name"));
        // Version parts are optional: a missing or non-integer value becomes null.
        final Integer majorVersion = getOptionalIntegerInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "product-major-version"));
        final Integer minorVersion = getOptionalIntegerInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "product-minor-version"));
        final Integer buildNumber = getOptionalIntegerInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(productId, "product-build-number"));

        LicenseKeysInfo.LicenseKey licenseInfo = new LicenseKeysInfo.LicenseKey(productId, licenseUserName, licenseKey, majorVersion, minorVersion, buildNumber);
        WizardLicenseCheckResult.Status status = licenseInfo.getStatus();
        // A non-OK status is only logged; the key is stored regardless.
        if (status != WizardLicenseCheckResult.Status.OK) {
          LOG.warn("Invalid default license for " + productId + ": " + status.name());
        }
        info.setKey(productId, licenseInfo);
      }
    }
  }

  /**
   * Returns null for an absent parameter, and also, with a warning, for text Integer.valueOf
   * rejects. For example, "12" gives 12 and "1.2" gives null.
   */
  private Integer getOptionalIntegerInitParameter(String name) {
    String value = context.getInitParameter(name);

    if (value == null) {
      return null;
    }

    try {
      return Integer.valueOf(value);
    } catch (Exception e) {
      LOG.warn("Incorrect init parameter " + name + ". Integer expected!");
      return null;
    }
  }

  /**
   * Chooses, in order: the bundle default locale if the product supports it, then DEFAULT_LOCALE
   * if supported, then the first product locale in the collection's iteration order. With [de-DE,
   * en-US] and a default of fr-FR the result is en-US; with [de-DE, ja-JP] it is de-DE. An empty
   * collection yields null.
   */
  private static String getDefaultProductLocale(@NotNull Collection<String> productLocales, @NotNull BundleDefaults bundleDefaults) {
    if (!productLocales.isEmpty()) {
      final String defaultLocale = bundleDefaults.getLocale();
      if (defaultLocale != null && productLocales.contains(defaultLocale)) {
        return defaultLocale;
      }
      if (productLocales.contains(DEFAULT_LOCALE)) {
        return DEFAULT_LOCALE;
      }

      return productLocales.iterator().next();
    }

    return null;
  }

  /**
   * Working hub settings, built like defaultHubSettings but as a distinct object.
   */
  @Bean(name = "hubSettings")
  @DumpOnInstall
  HubSettings getHubSettings() {
    HubSettings hubSettings = new HubSettings();
    initHubSettings(hubSettings);
    return hubSettings;
  }

  /**
   * Hub URL and root password always start null here. The internal hub is disabled only when an
   * external hub is permitted and the bundle default also asks for it; if an external hub is not
   * permitted, the default is ignored.
   */
  private void initHubSettings(HubSettings settings) {
    final WizardInfo wizardInfo = getWizardInfo();
    final BundleDefaults bundleDefaults = getBundleDefaults();

    settings.setHubUrl(null);
    settings.setDisableInternalHub(wizardInfo.isExternalHubPermitted() && bundleDefaults.isDisableInternalHub());
    settings.setRootUser(bundleDefaults.getRootUser());
    settings.setRootPassword(null);
    settings.setAllowAnonymousAccess(bundleDefaults.getAllowAnonymousAccess());
  }

  /**
   * Derived from the shared upgradeSource bean, so it reflects whatever that source's
   * initialisation set.
   */
  @Bean(name = "upgradeSettings")
  @DumpOnUpgrade
  UpgradeSettings getUpgradeSettings() {
    UpgradeSettings settings = new UpgradeSettings();
    initUpgradeSettings(settings, getUpgradeSource());
    return settings;
  }

  /**
   * Leaves settings as constructed unless three things hold: the source validates without errors,
   * validation yields a prepared location, and extraction returns settings. The validation result
   * handed to extractSettings is checked again afterwards, so settings are copied only if it is
   * still error-free. When no upgrade was detected, the source has no type or location set, and
   * the outcome rests on the helper's validate.
   */
  private void initUpgradeSettings(@NotNull UpgradeSettings settings, @NotNull UpgradeSource upgradeSource) {
    final BundleUpgradeHelper upgradeHelper = getUpgradeHelper();

    UpgradeSourceValidationResult sourceValidationResult = upgradeHelper.validate(upgradeSource.getType(), upgradeSource.getSourceLocation());
    if (!sourceValidationResult.getValidationResult().hasErrors()) {
      final Path preparedLocation = sourceValidationResult.getPreparedSourceLocation();

      if (preparedLocation != null) {
        final UpgradeSettings upgradeSettings = upgradeHelper.extractSettings(upgradeSource.getType(), preparedLocation, sourceValidationResult.getProperties(), sourceValidationResult.getValidationResult());

        if (upgradeSettings != null) {
          if (!sourceValidationResult.getValidationResult().hasErrors()) {
            settings.copyFrom(upgradeSettings);
          }
        }
      }
    }
  }

  @Bean(name = "upgradeSource")
  UpgradeSource getUpgradeSource() {
    UpgradeSource upgradeSource = new UpgradeSource();
    initUpgradeSource(upgradeSource);
    return upgradeSource;
  }

  /**
   * Marks the data as completed when no upgrade was detected. Otherwise, if no backup path is set
   * yet and an installation directory is known, the helper derives the old-data backup directory
   * from that directory. A declared exception propagates and fails bean creation.
   */
  @Bean
  UpgradeSourceResource.OldUpgradeDataInfo getOldUpgradeDataInfo() throws UpgradeValidationException {
    UpgradeSourceResource.OldUpgradeDataInfo oldUpgradeDataInfo = new UpgradeSourceResource.OldUpgradeDataInfo();
    final WizardBackendConfig wizardBackendConfig = getWizardBackendConfig();
    if (!wizardBackendConfig.isUpgradeDetected()) {
      oldUpgradeDataInfo.setCompleted(true);
    }
    if (!oldUpgradeDataInfo.getCompleted() && (oldUpgradeDataInfo.getBackupPath() == null)) {
      final String installationDirectory = wizardBackendConfig.getInstallationDirectory();
      if (installationDirectory != null) {
        BundleUpgradeHelper upgradeHelper = getUpgradeHelper();
        final Path backupPath = upgradeHelper.getOldUpgradeDataBackupDirectory(Paths.get(installationDirectory));
        oldUpgradeDataInfo.setBackupPath(backupPath.toString());
      }
    }
    return oldUpgradeDataInfo;
  }

  /**
   * Sets fields only when an upgrade was detected: the source becomes the old installation
   * directory. The prepared location is stored only when validation reports no errors, so a failed
   * validation leaves it unset while type and location remain. initUpgradeSettings later validates
   * the same source again.
   */
  private void initUpgradeSource(UpgradeSource upgradeSource) {
    WizardBackendConfig config = getWizardBackendConfig();
    if (config.isUpgradeDetected()) {
      upgradeSource.setType(UpgradeSource.Type.OLD_INSTALL_DIR);
      upgradeSource.setSourceLocation(config.getInstallationDirectory());

      final UpgradeSourceValidationResult sourceValidationResult = getUpgradeHelper().validate(upgradeSource.getType(), upgradeSource.getSourceLocation());

      if (!sourceValidationResult.getValidationResult().hasErrors()) {
        upgradeSource.setPreparedSourceLocation(sourceValidationResult.getPreparedSourceLocation());
      }
    }
  }

  /**
   * Builds one agreement entry per init parameter that has a service-id prefix and ends in
   * ".license.agreement.path", in the container's enumeration order. It uses the same
   * second-segment rule as the license keys. An absent product-name parameter leaves that field
   * null.
   */
  @Bean
  LicenseAgreementsInfo getLicenceInfo() {
    LicenseAgreementsInfo info = new LicenseAgreementsInfo();
    final Enumeration<String> initParameterNames = context.getInitParameterNames();
    List<LicenseAgreementsInfo.LicenseAgreementInfo> licenses = new ArrayList<>();
    while (initParameterNames.hasMoreElements()) {
      final String paramName = initParameterNames.nextElement();
      final String serviceIdPrefix = PropertiesBasedConfigurationHelper.getHelper().parseServiceIdPrefix(paramName);
      if (serviceIdPrefix != null && paramName.endsWith(".license.agreement.path")) {
        final String serviceName = serviceIdPrefix.split(Pattern.quote("."))[1];
        assert serviceName.length() > 0;

        final String licensePath = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(
          serviceName, "license.agreement.path"));
        final String licenseProductName = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(
          serviceName, "license.agreement.product.name"));

        LicenseAgreementsInfo.LicenseAgreementInfo licenseAgreementInfo = new LicenseAgreementsInfo.LicenseAgreementInfo();
        licenseAgreementInfo.setProductName(licenseProductName);
        licenseAgreementInfo.setDocumentPath(licensePath);

        licenses.add(licenseAgreementInfo);
      }
    }
    info.setLicenseAgreements(licenses);
    return info;
  }

  /**
   * Opens the additional keystore from the configured path and password; any checked exception
   * from loading it fails bean creation. As a singleton, this same wrapper is reused by
   * getHubClientProvider.
   */
  @Bean
  @DumpOnUpgrade
  @DumpOnInstall
  protected AdditionalKeystoreWrapper getAdditionalKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    final WizardBackendConfig config = getWizardBackendConfig();
    return new AdditionalKeystoreWrapper(new AdditionalKeystore(Paths.get(config.getAdditionalKeystorePath()), config.getAdditionalKeystorePassword()));
  }

  /**
   * The Hub client gets the KeyStore from the shared additional keystore bean and unlocks key
   * entries with the backend config's key-entries password.
   */
  @Bean
  HubClientProvider getHubClientProvider() throws CertificateException, NoSuchAlgorithmException,
    KeyStoreException, IOException {
    final WizardBackendConfig config = getWizardBackendConfig();
    final AdditionalKeystoreWrapper additionalKeystore = getAdditionalKeystore();
    return new HubClientProvider(additionalKeystore.getKeystore().getKeyStore(), config.getAdditionalKeystoreKeyEntriesPassword());
  }

  @Bean
  @DumpOnInstall
  HubBundleServiceInfo getHubBundleServiceInfo() {
    final WizardBackendConfig config = getWizardBackendConfig();
    final String ipAddress = SystemUtil.getNonLoopbackLocalHostIPAddress(); // can be null
    // The service name shows the host's non-loopback address when one is found. Presentation name
    // "Tracker" with address A gives "Tracker Bundle (@A)"; without an address it is just "Tracker
    // Bundle".
    final String name = String.format("%s Bundle%s", config.getProductPresentationName(), (ipAddress != null) ? (" (@" + ipAddress + ")") : "");

    final HubBundleServiceInfo hubBundleServiceInfo = new HubBundleServiceInfo();
    hubBundleServiceInfo.setBundleServiceName(name);
    hubBundleServiceInfo.setBundleServiceId(config.getBundleServiceId());
    hubBundleServiceInfo.setBundleServiceSecret(config.getBundleServiceSecret());

    return hubBundleServiceInfo;
  }

  /**
   * One WizardAuthService, shared with getAuthenticator and therefore with the auth interceptor.
   */
  @Bean
  public WizardAuthService getWizardAuthService() {
    return new WizardAuthService();
  }

  @Bean
  public Authenticator getAuthenticator() {
    final WizardAuthService wizardAuthService = getWizardAuthService();

    return new SimpleAuthenticator(wizardAuthService);
  }

  /**
   * Falls back to defaultValue only when the parameter is absent; an empty value is returned as
   * is.
   */
  @NotNull
  private String getBundlePropertyDefault(String property, @NotNull String defaultValue) {
    final String value = getBundlePropertyDefault(property);
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  /**
   * Maps a property name to its init parameter: "x" reads "jetbrains.bundle.x.default". The result
   * is null when that parameter is unset.
   */
  private String getBundlePropertyDefault(String property) {
    final String paramName = "jetbrains.bundle." + property + ".default";
    return context.getInitParameter(paramName);
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    super.addInterceptors(registry);

    // Added after the inherited interceptors and before the auth interceptor. No path patterns are
    // given, so both apply to every handler, and their preHandle calls run in this registration
    // order. Zero cache seconds with no-store makes responses carry headers that forbid caching.
    WebContentInterceptor interceptor = new WebContentInterceptor();
    interceptor.setCacheSeconds(0);
    interceptor.setUseExpiresHeader(true);
    interceptor.setUseCacheControlHeader(true);
    interceptor.setUseCacheControlNoStore(true);

    registry.addInterceptor(interceptor);

    final HandlerInterceptor authInterceptor = new AuthInterceptor(getAuthenticator());
    registry.addInterceptor(authInterceptor);
  }

}
