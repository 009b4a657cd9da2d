/*
 * Holds mutable installer default settings and lets callers fetch any of them by property name
 * when no explicit value was given. getFromDefaultsIfNull falls back to getStringPropertyByName,
 * which maps names to getters. Listen address, secure mode and the default secure and non-secure
 * ports are read through the ServerConnectorModeSettings, so that object must be set before those
 * names are looked up. Names that neither lookup method recognizes raise
 * UnsupportedOperationException.
 */
package com.jetbrains.installer.model;

import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BundleDefaults {
  private String logsDir;
  private String dataDir;
  private String backupsDir;
  private String tempDir;
  private String rootUser;
  private String rootPassword;
  /**
   * Stored as a String, so it is returned by name lookup without any conversion or range check.
   */
  private String bundleListenPort;
  private String locale;
  private String baseUrl;
  private boolean disableInternalHub;
  private boolean allowAnonymousAccess;
  private String tlsServerCertKeyStorePassword;
  private String tlsServerCertKeyStoreKeyAlias;
  private String tlsServerCertKeyStoreKeyPassword;
  /**
   * A flag kept as a String, returned as-is by getStringPropertyByName rather than parsed to a
   * boolean.
   */
  private String tlsRedirectionFromHttpFlag;
  private String tlsRedirectionFromHttpListenPort;

  /**
   * The only boolean reachable through getStringPropertyByName, where it becomes "true" or
   * "false".
   */
  private boolean useOldServerCertFlag;

  private String serverCertStorageType;

  /**
   * Has no initializer, so it holds null until setSecureContent runs, and the getter returns it
   * as-is.
   */
  @NotNull
  private SecureContent secureContent;
  /**
   * Also null until its setter runs; getListenAddress, getSecureMode and the default-port lookups
   * all dereference it.
   */
  @NotNull
  private ServerConnectorModeSettings serverConnectorModeSettings;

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

  public String getRootUser() {
    return rootUser;
  }

  public void setRootUser(String rootUser) {
    this.rootUser = rootUser;
  }

  public String getRootPassword() {
    return rootPassword;
  }

  public void setRootPassword(String rootPassword) {
    this.rootPassword = rootPassword;
  }

  public String getBundleListenPort() {
    return bundleListenPort;
  }

  public void setBundleListenPort(String listenPort) {
    this.bundleListenPort = listenPort;
  }

  /**
   * Unlike the other addresses and ports, this is not stored here but read from the connector mode
   * settings on each call.
   */
  public String getListenAddress() {
    return getServerConnectorModeSettings().getListenAddress();
  }

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public boolean isDisableInternalHub() {
    return disableInternalHub;
  }

  public void setDisableInternalHub(boolean disableInternalHub) {
    this.disableInternalHub = disableInternalHub;
  }

  public boolean getAllowAnonymousAccess() {
    return allowAnonymousAccess;
  }

  public void setAllowAnonymousAccess(boolean allowAnonymousAccess) {
    this.allowAnonymousAccess = allowAnonymousAccess;
  }

  /**
   * Only a null value triggers the lookup; an empty string counts as given and is returned
   * unchanged. For example, (null, data dir name) returns getDataDir(), which may itself be null
   * if never set. An unsupported name throws only when the value is null.
   */
  public String getFromDefaultsIfNull(@Nullable String propertyValue, @NotNull String propertyName) {
    if (propertyValue == null) {
      propertyValue = getStringPropertyByName(propertyName);
    }
    return propertyValue;
  }

  /**
   * The name is compared against each known property name in turn and the first match wins. Most
   * names come from BundleProperty, but three are literal keys with no BundleProperty constant. A
   * stored value that was never set comes back as null rather than as an error.
   */
  public String getStringPropertyByName(@NotNull String name) {
    if (BundleProperty.DATA_DIR.getName().equals(name)) {
      return getDataDir();
    } else if (BundleProperty.BACKUPS_DIR.getName().equals(name)) {
      return getBackupsDir();
    } else if (BundleProperty.LOGS_DIR.getName().equals(name)) {
      return getLogsDir();
    } else if (BundleProperty.TEMP_DIR.getName().equals(name)) {
      return getTempDir();
    } else if (BundleProperty.BASE_URL.getName().equals(name)) {
      return getBaseUrl();
    } else if (BundleProperty.LISTEN_PORT.getName().equals(name)) {
      return getBundleListenPort();
    } else if (BundleProperty.LISTEN_ADDRESS.getName().equals(name)) {
      return getListenAddress();
    } else if (BundleProperty.ROOT_USER.getName().equals(name)) {
      return getRootUser();
    } else if (BundleProperty.LOCALE.getName().equals(name)) {
      return getLocale();
    } else if (BundleProperty.ROOT_PASSWORD.getName().equals(name)) {
      return getRootPassword();
    } else if (BundleProperty.SECURE_MODE.getName().equals(name)) {
      // Secure mode is an object, so its name is returned to keep the result a String.
      return getSecureMode().getName();
    }  else if (BundleProperty.TLS_SERVER_CERT_STORAGE_TYPE.getName().equals(name)) {
      return getServerCertStorageType();
    } else if (BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName().equals(name)) {
      return getTlsServerCertKeyStorePassword();
    } else if (BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName().equals(name)) {
      return getTlsServerCertKeyStoreKeyAlias();
    } else if (BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName().equals(name)) {
      return getTlsServerCertKeyStoreKeyPassword();
    } else if (BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName().equals(name)) {
      return getTlsRedirectionFromHttpFlag();
    } else if (BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName().equals(name)) {
      return getTlsRedirectionFromHttpListenPort();
    } else if ("defaultNonSecureListenPort".equals(name)) {
      return getServerConnectorModeSettings().getDefaultNonSecureListenPort();
    } else if ("defaultSecureListenPort".equals(name)) {
      return getServerConnectorModeSettings().getDefaultSecureListenPort();
    } else if ("useOldServerCertFlag".equals(name)) {
      return String.valueOf(isUseOldServerCertFlag());
    }
    throw new UnsupportedOperationException("Property '" + name + "' not supported!");
  }

  /**
   * The hub key is built by constructDisableServiceProperty rather than taken from a constant, so
   * it must match the name callers pass in exactly. The result is boxed, but both branches return
   * a primitive, so it is never null.
   */
  public Boolean getBooleanPropertyByName(@NotNull String name) {
    if (BundleProperty.constructDisableServiceProperty("hub", false).equals(name)) {
      return isDisableInternalHub();
    } else if (BundleProperty.ALLOW_ANONYMOUS_ACCESS.getName().equals(name)) {
      return getAllowAnonymousAccess();
    }
    throw new UnsupportedOperationException("Property '" + name + "' not supported!");
  }

  /**
   * Not stored here: each call reads it from the connector mode settings.
   */
  @NotNull
  public SecureMode getSecureMode() {
    return getServerConnectorModeSettings().getSecureMode();
  }

  public boolean isUseOldServerCertFlag() {
    return useOldServerCertFlag;
  }

  public void setUseOldServerCertFlag(boolean useOldServerCertFlag) {
    this.useOldServerCertFlag = useOldServerCertFlag;
  }

  @NotNull
  public SecureContent getSecureContent() {
    return secureContent;
  }

  public void setSecureContent(@NotNull SecureContent secureContent) {
    this.secureContent = secureContent;
  }

  @NotNull
  public ServerConnectorModeSettings getServerConnectorModeSettings() {
    return this.serverConnectorModeSettings;
  }

  public void setServerConnectorModeSettings(@NotNull ServerConnectorModeSettings serverConnectorModeSettings) {
    this.serverConnectorModeSettings = serverConnectorModeSettings;
  }

  public String getTlsServerCertKeyStorePassword() {
    return tlsServerCertKeyStorePassword;
  }

  public void setTlsServerCertKeyStorePassword(String tlsServerCertKeyStorePassword) {
    this.tlsServerCertKeyStorePassword = tlsServerCertKeyStorePassword;
  }

  public String getTlsServerCertKeyStoreKeyAlias() {
    return tlsServerCertKeyStoreKeyAlias;
  }

  public void setTlsServerCertKeyStoreKeyAlias(String tlsServerCertKeyStoreKeyAlias) {
    this.tlsServerCertKeyStoreKeyAlias = tlsServerCertKeyStoreKeyAlias;
  }

  public String getTlsServerCertKeyStoreKeyPassword() {
    return tlsServerCertKeyStoreKeyPassword;
  }

  public void setTlsServerCertKeyStoreKeyPassword(String tlsServerCertKeyStoreKeyPassword) {
    this.tlsServerCertKeyStoreKeyPassword = tlsServerCertKeyStoreKeyPassword;
  }

  public void setServerCertStorageType(String serverCertStorageType) {
    this.serverCertStorageType = serverCertStorageType;
  }

  public String getServerCertStorageType() {
    return serverCertStorageType;
  }

  public String getTlsRedirectionFromHttpFlag() {
    return tlsRedirectionFromHttpFlag;
  }

  public void setTlsRedirectionFromHttpFlag(String tlsRedirectionFromHttpFlag) {
    this.tlsRedirectionFromHttpFlag = tlsRedirectionFromHttpFlag;
  }

  public String getTlsRedirectionFromHttpListenPort() {
    return tlsRedirectionFromHttpListenPort;
  }

  public void setTlsRedirectionFromHttpListenPort(String tlsRedirectionFromHttpListenPort) {
    this.tlsRedirectionFromHttpListenPort = tlsRedirectionFromHttpListenPort;
  }
}
