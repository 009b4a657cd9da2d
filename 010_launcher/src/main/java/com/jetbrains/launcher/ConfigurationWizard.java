package com.jetbrains.launcher;

import com.jetbrains.launcher.util.PropertiesUtil;
import com.jetbrains.launcher.util.StringUtil;
import com.jetbrains.service.util.BundleBuildPropertyName;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.contract.JvmOptions;
import com.jetbrains.service.util.wizard.WizardInitParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.NodeList;

/**
 * The first-run configuration wizard of the bundle: the service with id configurationWizard in
 * apps/. The application process serves it in place of the other services until its finish step
 * has written the settings to &lt;conf&gt;/bundle.installer.properties with
 * wizard.configuration.finished=true (unless the JVM option
 * disable.configuration.wizard.on.clean.install or .on.upgrade turns it off); then the settings
 * become bundle properties and the other services are configured and started.
 * <p>
 * The wizard reads its settings as servlet context init parameters, that is as service
 * properties: configure computes them from the layout, the bundle properties and
 * internal/conf/build.properties; the access token is made at each start.
 */
public class ConfigurationWizard {
  @NotNull
  public static final String SERVICE_ID = ServiceProperties.CONFIGURATION_WIZARD_SERVICE_ID;
  /**
   * Written by the wizard's finish step: the settings under bundle.* names, and the flag below.
   */
  @NotNull
  public static final String OUTPUT_FILE_NAME = "bundle.installer.properties";
  @NotNull
  public static final String FINISHED_PROPERTY = "wizard.configuration.finished";
  /**
   * The service's own configuration file, whose properties become its init parameters.
   */
  @NotNull
  private static final String SERVICE_CONFIG_FILE_NAME = "service-config.properties";
  @NotNull
  private static final String TOKEN_FILE_NAME = "wizard.token";
  @NotNull
  private static final String ADDITIONAL_KEYSTORE_FILE_NAME = "additional.keystore";
  private static final int TOKEN_LENGTH = 32;
  private static final int SECRET_LENGTH = 32;
  /**
   * The port the Jetty services listen on when listen-port is not configured (the default of
   * SimpleJettyService).
   */
  @NotNull
  private static final String DEFAULT_LISTEN_PORT = "8080";
  @NotNull
  private static final String BUNDLE_PREFIX = "bundle.";
  @NotNull
  private static final String SERVICE_PREFIX = "service.";
  @NotNull
  private static final String PARAMETER_PREFIX = "jetbrains.bundle.";

  /**
   * Build properties the wizard reads when the build sets them, and the init parameters they
   * become.
   */
  @NotNull
  private static final Map<String, String> BUILD_PROPERTY_PARAMETERS = new LinkedHashMap<String, String>();

  static {
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_PRODUCT_MANUFACTURER_PROPERTY, WizardInitParameters.PRODUCT_MANUFACTURER_PARAMETER);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_PRODUCT_UPGRADE_MINIMAL_VERSION_PROPERTY, WizardInitParameters.PRODUCT_UPGRADE_MINIMAL_VERSION_PARAMETER);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_WIZARD_UPGRADE_AVAILABLE_PROPERTY, WizardInitParameters.UPGRADE_AVAILABLE_PARAMETER);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_WIZARD_EXTERNAL_HUB_PERMITTED_PROPERTY, WizardInitParameters.EXTERNAL_HUB_PERMITTED_PARAMETER);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_LISTEN_ADDRESS_IS_ENABLED_IN_WIZARD_PROPERTY, WizardInitParameters.LISTEN_ADDRESS_IS_EDITABLE);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_UPGRADE_HELP_LINK_PROPERTY, WizardInitParameters.BUNDLE_UPGRADE_HELP_LINK_PARAMETER);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_PRODUCT_WHATS_NEW_LINK_PROPERTY, WizardInitParameters.BUNDLE_WHATS_NEW_PAGE_LINK_PARAMETER);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_TLS_FILES_GENERATION_LINK_PROPERTY, WizardInitParameters.BUNDLE_TLS_FILES_GENERATION_PAGE_LINK);
    BUILD_PROPERTY_PARAMETERS.put(BundleBuildPropertyName.BUNDLE_WIZARD_HTTPS_FEATURE_FLAG_PROPERTY, WizardInitParameters.HTTPS_FEATURE_FLAG);
  }

  @NotNull
  private final LauncherLayout myLayout;

  public ConfigurationWizard(@NotNull LauncherLayout layout) {
    myLayout = layout;
  }

  public static boolean isWizard(@NotNull ServiceDescriptor service) {
    return SERVICE_ID.equals(service.getId());
  }

  @NotNull
  public File getOutputFile() {
    return new File(myLayout.getConfFolder(), OUTPUT_FILE_NAME);
  }

  public boolean isFinished() throws IOException {
    return Boolean.parseBoolean(loadOutput().getProperty(FINISHED_PROPERTY));
  }

  /**
   * An upgrade is under way when conf/internal/upgrade.properties names the product version
   * started before (the bundle jar writes it when it finds the data of an older product).
   */
  public boolean isUpgrade() throws IOException {
    return getPreviouslyStartedProductVersion() != null;
  }

  /**
   * The wizard is served until the configuration is finished, unless the JVM option of the
   * application process turns it off for a clean installation or for an upgrade.
   */
  public boolean isNeeded() throws IOException {
    if (isFinished()) {
      return false;
    }
    String disableOption = isUpgrade() ? JvmOptions.Bundle.CONFIGURATION_WIZARD_DISABLE_ON_UPGRADE
                                       : JvmOptions.Bundle.CONFIGURATION_WIZARD_DISABLE_ON_CLEAN_INSTALL;
    return !Boolean.getBoolean(disableOption);
  }

  /**
   * Bundle properties the wizard needs that configure makes once and then keeps in
   * bundle.properties: the id and secret the bundle registers with the user service, and the
   * password of the additional keystore. Only the missing ones are returned.
   */
  @NotNull
  public static Map<String, String> generateMissingBundleProperties(@NotNull Properties bundleProperties) {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (PropertiesUtil.getProperty(bundleProperties, ServiceProperties.HUB_SERVICE_ID_PROPERTY) == null) {
      result.put(ServiceProperties.HUB_SERVICE_ID_PROPERTY, UUID.randomUUID().toString());
    }
    if (PropertiesUtil.getProperty(bundleProperties, ServiceProperties.HUB_SERVICE_SECRET_PROPERTY) == null) {
      result.put(ServiceProperties.HUB_SERVICE_SECRET_PROPERTY, ConfiguratorUtils.randomAlphanumeric(SECRET_LENGTH));
    }
    if (PropertiesUtil.getProperty(bundleProperties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName()) == null) {
      result.put(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName(), ConfiguratorUtils.randomAlphanumeric(SECRET_LENGTH));
    }
    return result;
  }

  /**
   * The wizard's init parameters that configure adds to its service properties (see
   * WizardInitParameters): the product from build.properties, the folders of the layout, the
   * bundle's URL and ports, the defaults of the wizard's fields (each bundle property as
   * jetbrains.bundle.&lt;name&gt;.default), and where the token and the result go.
   */
  @NotNull
  public Map<String, String> getConfigureProperties(@NotNull Properties bundleProperties,
                                                    @NotNull AppFiles serviceFiles,
                                                    @NotNull List<ServiceDescriptor> services) throws IOException, InitException {
    Map<String, String> result = new LinkedHashMap<String, String>();

    for (String name : bundleProperties.stringPropertyNames()) {
      if (BundleProperty.isBundleProperty(name)) {
        result.put(PARAMETER_PREFIX + name + ".default", bundleProperties.getProperty(name));
      }
    }
    String url = getUrl(bundleProperties);
    String port = getListenPort(bundleProperties);
    result.put(getDefaultParameter(BundleProperty.BASE_URL), url);
    result.put(getDefaultParameter(BundleProperty.LISTEN_PORT), port);
    result.put(getDefaultParameter(BundleProperty.DATA_DIR), myLayout.getDataDir(bundleProperties).getAbsolutePath());
    result.put(getDefaultParameter(BundleProperty.BACKUPS_DIR), myLayout.getBackupsDir(bundleProperties).getAbsolutePath());
    result.put(getDefaultParameter(BundleProperty.LOGS_DIR), myLayout.getLogsRoot(bundleProperties).getAbsolutePath());
    result.put(getDefaultParameter(BundleProperty.TEMP_DIR), myLayout.getTempRoot(bundleProperties).getAbsolutePath());

    Properties buildProperties = loadBuildProperties();
    String productName = getMandatory(buildProperties, BundleBuildPropertyName.BUNDLE_PRODUCT_NAME_PROPERTY);
    String presentationName = PropertiesUtil.getProperty(buildProperties, BundleBuildPropertyName.BUNDLE_PRODUCT_PRESENTATION_NAME_PROPERTY);
    result.put(WizardInitParameters.PRODUCT_NAME_PARAMETER, productName);
    result.put(WizardInitParameters.PRODUCT_PRESENTATION_NAME_PARAMETER, presentationName != null ? presentationName : productName);
    result.put(WizardInitParameters.PRODUCT_FULL_VERSION_PARAMETER,
        getMandatory(buildProperties, BundleBuildPropertyName.BUNDLE_PRODUCT_VERSION_PROPERTY) + "." +
        getMandatory(buildProperties, BundleBuildPropertyName.BUNDLE_PRODUCT_BUILD_PROPERTY));
    for (Map.Entry<String, String> entry : BUILD_PROPERTY_PARAMETERS.entrySet()) {
      String value = PropertiesUtil.getProperty(buildProperties, entry.getKey());
      if (value != null) {
        result.put(entry.getValue(), value);
      }
    }

    result.put(WizardInitParameters.INSTALLATION_TYPE_PARAMETER, getInstallationType());
    result.put(WizardInitParameters.INSTALLATION_DIRECTORY_PARAMETER, myLayout.getAppHome().getAbsolutePath());
    result.put(WizardInitParameters.BUNDLE_CONF_PATH_PARAMETER, myLayout.getConfFolder().getAbsolutePath());
    result.put(WizardInitParameters.BUNDLE_LOGS_PATH_PARAMETER, myLayout.getLogsRoot(bundleProperties).getAbsolutePath());
    result.put(WizardInitParameters.OUTPUT_PATH_PARAMETER, getOutputFile().getAbsolutePath());
    result.put(WizardInitParameters.AUTH_TOKEN_STORAGE_PARAMETER, new File(serviceFiles.getAppConfFolder(), TOKEN_FILE_NAME).getAbsolutePath());

    result.put(WizardInitParameters.WIZARD_BASE_URL_PARAMETER, url);
    result.put(WizardInitParameters.SERVICE_FOR_REDIRECTION_URL_PARAMETER, url);
    result.put(WizardInitParameters.SERVICE_FOR_REDIRECTION_CONTEXT_PARAMETER, getContext(bundleProperties));
    // The wizard listens where the product will, so a secure connector takes the same port.
    result.put(WizardInitParameters.DEFAULT_NON_SECURE_PORT, port);
    result.put(WizardInitParameters.DEFAULT_SECURE_PORT, port);

    List<String> productServices = new ArrayList<String>();
    for (ServiceDescriptor service : services) {
      if (!isWizard(service)) {
        productServices.add(service.getId());
      }
    }
    result.put(WizardInitParameters.ENABLED_PRODUCT_SERVICES_PARAMETER, StringUtil.join(productServices, ","));

    result.put(WizardInitParameters.BUNDLE_HUB_SERVICE_ID, getMandatory(bundleProperties, ServiceProperties.HUB_SERVICE_ID_PROPERTY));
    result.put(WizardInitParameters.BUNDLE_HUB_SERVICE_SECRET, getMandatory(bundleProperties, ServiceProperties.HUB_SERVICE_SECRET_PROPERTY));
    String keystorePath = PropertiesUtil.getProperty(bundleProperties, BundleProperty.ADDITIONAL_KEYSTORE_PATH.getName());
    result.put(WizardInitParameters.BUNDLE_ADDITIONAL_KEYSTORE_PATH_PARAMETER, keystorePath != null ? keystorePath :
        myLayout.getEnvironment().getInternalConfDir().resolve(ADDITIONAL_KEYSTORE_FILE_NAME).toString());
    result.put(WizardInitParameters.BUNDLE_ADDITIONAL_KEYSTORE_PASSWORD_PARAMETER,
        getMandatory(bundleProperties, BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getName()));

    String previousVersion = getPreviouslyStartedProductVersion();
    result.put(WizardInitParameters.UPGRADE_DETECTED_PROPERTY, String.valueOf(previousVersion != null));
    if (previousVersion != null) {
      result.put(WizardInitParameters.PRODUCT_PREVIOUS_FULL_VERSION_PARAMETER, previousVersion);
    }
    return result;
  }

  /**
   * The access token of this start: the JVM option service.configurationWizard.token, else a new
   * random one. It is set in the wizard's service-config.properties, so the wizard gets it as
   * its init parameter.
   */
  @NotNull
  public static String createToken(@NotNull AppFiles serviceFiles) {
    String token = System.getProperty(JvmOptions.Bundle.CONFIGURATION_WIZARD_TOKEN);
    if (token == null || token.trim().isEmpty()) {
      token = ConfiguratorUtils.randomAlphanumeric(TOKEN_LENGTH);
    }
    File configFile = new File(serviceFiles.getAppConfFolder(), SERVICE_CONFIG_FILE_NAME);
    Properties serviceConfig = ConfiguratorUtils.loadPropertiesFile(configFile);
    serviceConfig.setProperty(WizardInitParameters.AUTH_TOKEN_PARAMETER, token.trim());
    ConfiguratorUtils.savePropertiesFile(configFile, serviceConfig);
    return token.trim();
  }

  /**
   * Makes the settings the wizard wrote bundle properties: bundle.&lt;name&gt; is set as
   * &lt;name&gt;, service.&lt;id&gt;.&lt;name&gt; (licence keys) as it is. Returns what was set.
   */
  @NotNull
  public Map<String, String> applySettings() throws IOException {
    Properties output = loadOutput();
    Map<String, String> settings = new LinkedHashMap<String, String>();
    for (String name : output.stringPropertyNames()) {
      if (name.startsWith(BUNDLE_PREFIX)) {
        settings.put(name.substring(BUNDLE_PREFIX.length()), output.getProperty(name));
      }
      else if (name.startsWith(SERVICE_PREFIX)) {
        settings.put(name, output.getProperty(name));
      }
    }
    if (!settings.isEmpty()) {
      myLayout.saveBundleProperties(settings);
    }
    return Collections.unmodifiableMap(settings);
  }

  /**
   * base-url, else http://&lt;listen-address or localhost&gt;:&lt;listen-port&gt;&lt;context&gt;.
   */
  @NotNull
  public static String getUrl(@NotNull Properties bundleProperties) {
    String baseUrl = bundleProperties.getProperty(BundleProperty.BASE_URL.getName());
    if (baseUrl != null && baseUrl.contains("://")) {
      return baseUrl;
    }
    String host = bundleProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
    if (host == null || host.equals("0.0.0.0") || host.equals("::")) {
      host = "localhost";
    }
    return "http://" + host + ":" + getListenPort(bundleProperties) + getContext(bundleProperties);
  }

  @NotNull
  private static String getContext(@NotNull Properties bundleProperties) {
    String baseUrl = bundleProperties.getProperty(BundleProperty.BASE_URL.getName());
    return baseUrl != null ? ServiceDescriptor.getContextPath(baseUrl) : "/";
  }

  @NotNull
  private static String getListenPort(@NotNull Properties bundleProperties) {
    String port = bundleProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
    return port != null ? port : DEFAULT_LISTEN_PORT;
  }

  @NotNull
  private static String getDefaultParameter(@NotNull BundleProperty property) {
    return PARAMETER_PREFIX + property.getName() + ".default";
  }

  @NotNull
  private Properties loadOutput() throws IOException {
    Properties output = new Properties();
    File file = getOutputFile();
    if (file.isFile()) {
      PropertiesUtil.loadFromFile(output, file);
    }
    return output;
  }

  @Nullable
  private String getPreviouslyStartedProductVersion() throws IOException {
    File upgradeProperties = myLayout.getEnvironment().getUpgradePropertiesFile().toFile();
    if (!upgradeProperties.isFile()) {
      return null;
    }
    Properties properties = new Properties();
    PropertiesUtil.loadFromFile(properties, upgradeProperties);
    return PropertiesUtil.getProperty(properties, BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName());
  }

  @NotNull
  private Properties loadBuildProperties() throws IOException {
    Properties properties = new Properties();
    PropertiesUtil.loadFromFile(properties, myLayout.getEnvironment().getBundleBuildConfig().toFile());
    return properties;
  }

  /**
   * The type tag of internal/conf/installation.xml (a BundleInstallationType name).
   */
  @NotNull
  private String getInstallationType() throws IOException, InitException {
    File installationConfig = myLayout.getEnvironment().getBundleInstallationConfig().toFile();
    try (InputStream input = Files.newInputStream(installationConfig.toPath())) {
      NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getElementsByTagName("type");
      if (types.getLength() == 0 || types.item(0).getTextContent().trim().isEmpty()) {
        throw new InitException("No installation type is set in " + installationConfig);
      }
      return types.item(0).getTextContent().trim();
    }
    catch (IOException e) {
      throw e;
    }
    catch (Exception e) {
      throw new InitException("Failed to read " + installationConfig + ": " + e.getMessage(), e);
    }
  }

  @NotNull
  private static String getMandatory(@NotNull Properties properties, @NotNull String name) throws InitException {
    String value = PropertiesUtil.getProperty(properties, name);
    if (value == null) {
      throw new InitException("Property " + name + " is not set");
    }
    return value;
  }
}
