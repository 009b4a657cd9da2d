/*
 * A JSON-bound bean for the basic-settings step that also dumps itself to bundle properties.
 * Jackson maps each field by the client names in the constants. AbstractDumpableBlock writes only
 * the @BlockProperty fields: seven scalar settings under bundle.* keys, plus the connector
 * settings and SecureContent as nested blocks. The remaining fields are wizard state exchanged
 * with the client but never dumped. BasicSettingsValidator uses the same constants as error
 * targets, so JSON property and error field agree.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.TestEndpoint;

/**
 * Settings block of the basic-settings step of a fresh installation: directories, base URL,
 * product locale, statistics upload, the server connector (HTTP or HTTPS) and the TLS server
 * certificate. Written under the bundle.* keys.
 */
public class BasicSettings extends AbstractDumpableBlock {
  public static final String LOGS_DIR_PROPERTY = "logsDir";
  public static final String DATA_DIR_PROPERTY = "dataDir";
  public static final String BACKUPS_DIR_PROPERTY = "backupsDir";
  public static final String TEMP_DIR_PROPERTY = "tempDir";
  public static final String BASE_URL_PROPERTY = "baseUrl";
  public static final String PRODUCT_LOCALE_PROPERTY = "productLocale";
  public static final String STATISTICS_UPLOAD_PROPERTY = "statisticsUpload";

  @BlockProperty("bundle.logs-dir")
  @JsonProperty(LOGS_DIR_PROPERTY)
  private String logsDir;

  @BlockProperty("bundle.data-dir")
  @JsonProperty(DATA_DIR_PROPERTY)
  private String dataDir;

  @BlockProperty("bundle.backups-dir")
  @JsonProperty(BACKUPS_DIR_PROPERTY)
  private String backupsDir;

  @BlockProperty("bundle.temp-dir")
  @JsonProperty(TEMP_DIR_PROPERTY)
  private String tempDir;

  @BlockProperty("bundle.base-url")
  @JsonProperty(BASE_URL_PROPERTY)
  private String baseUrl;

  @BlockProperty("bundle.locale")
  @JsonProperty(PRODUCT_LOCALE_PROPERTY)
  private String productLocale;

  /**
   * A Boolean, so null means unset; a null value is skipped on dump and bundle.statistics-upload
   * is then not written at all.
   */
  @BlockProperty("bundle.statistics-upload")
  @JsonProperty(STATISTICS_UPLOAD_PROPERTY)
  private Boolean statisticsUpload;

  @JsonProperty("baseUrlAccessibleFromWizard")
  private Boolean baseUrlAccessibleFromWizard = true;

  /**
   * Not dumped; carries the base-URL access-check state under the JSON key TestEndpoint defines.
   */
  @JsonProperty(TestEndpoint.BASE_URL_BACKEND_ACCESS_STATE)
  private TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState;

  /**
   * Primitive, so it defaults to false; when true, BasicSettingsValidator skips the server
   * certificate requirement even in TLS mode.
   */
  @JsonProperty("useOldServerCertFlag")
  private boolean useOldServerCertFlag;

  /**
   * Unnamed, so at dump time the value must be a DumpableBlock or dump throws
   * IllegalStateException; the concrete HTTP or HTTPS subclass decides which listen-port keys get
   * written.
   */
  @BlockProperty
  @JsonProperty("serverConnectorModeSettings")
  private ServerConnectorModeSettings serverConnectorModeSettings;

  /**
   * Also a nested block; when null, nothing from it is written.
   */
  @BlockProperty
  @JsonProperty("secureContent")
  private SecureContent secureContent;

  public String getLogsDir() {
    return logsDir;
  }

  public void setLogsDir(String logsDir) {
    this.logsDir = logsDir;
  }

  public String getDataDir() {
    return dataDir;
  }

  public void setDataDir(String dataDir) {
    this.dataDir = dataDir;
  }

  public String getBackupsDir() {
    return backupsDir;
  }

  public void setBackupsDir(String backupsDir) {
    this.backupsDir = backupsDir;
  }

  public String getTempDir() {
    return tempDir;
  }

  public void setTempDir(String tempDir) {
    this.tempDir = tempDir;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getProductLocale() {
    return productLocale;
  }

  public void setProductLocale(String productLocale) {
    this.productLocale = productLocale;
  }

  public Boolean getStatisticsUpload() {
    return statisticsUpload;
  }

  public void setStatisticsUpload(Boolean statisticsUpload) {
    this.statisticsUpload = statisticsUpload;
  }

  public Boolean getBaseUrlAccessibleFromWizard() {
    return baseUrlAccessibleFromWizard;
  }

  public void setBaseUrlAccessibleFromWizard(Boolean baseUrlAccessibleFromWizard) {
    this.baseUrlAccessibleFromWizard = baseUrlAccessibleFromWizard;
  }

  public TestEndpoint.BaseUrlBackendAccessState getBaseUrlBackendAccessState() {
    return baseUrlBackendAccessState;
  }

  public void setBaseUrlBackendAccessState(TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState) {
    this.baseUrlBackendAccessState = baseUrlBackendAccessState;
  }

  public boolean isUseOldServerCertFlag() {
    return useOldServerCertFlag;
  }

  public void setUseOldServerCertFlag(boolean useOldServerCertFlag) {
    this.useOldServerCertFlag = useOldServerCertFlag;
  }

  public ServerConnectorModeSettings getServerConnectorModeSettings() {
    return serverConnectorModeSettings;
  }

  public void setServerConnectorModeSettings(ServerConnectorModeSettings serverConnectorModeSettings) {
    this.serverConnectorModeSettings = serverConnectorModeSettings;
  }

  public SecureContent getSecureContent() {
    return secureContent;
  }

  public void setSecureContent(SecureContent secureContent) {
    this.secureContent = secureContent;
  }
}
