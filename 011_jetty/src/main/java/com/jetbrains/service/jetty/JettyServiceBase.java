/*
 * Base class for a Jetty-backed service that a launcher drives through configure, start, getStatus
 * and shutdown. Configuring merges the saved properties file with command-line properties and
 * writes the result back. Starting reloads that file, sets up logging and the temp directory, and
 * builds the server through the subclass's createServer before starting it. The context provider
 * in myConfigurationProvider is the state that path lookups depend on: configure holds it only for
 * the length of the call, while start leaves it set until shutdown clears it. With the default
 * getConfigPath, reading properties therefore throws a RuntimeException outside those windows.
 */
package com.jetbrains.service.jetty;

import com.jetbrains.launcher.AppExitCode;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.Status;
import com.jetbrains.launcher.StatusDescriptor;
import com.jetbrains.launcher.exceptions.ConfiguringException;
import com.jetbrains.launcher.exceptions.StartupException;
import com.jetbrains.service.jetty.context.CommonContextProvider;
import com.jetbrains.service.jetty.context.ConfiguringContextProvider;
import com.jetbrains.service.jetty.context.StartupContextProvider;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.PropertiesUtil;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.logging.JavaUtilLoggingToSlf4jBridge;
import com.jetbrains.service.util.logging.log4j.LoggingUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JettyServiceBase {
  public static final String CONVENIENT_SERVICE_CONFIG_PROPERTIES = "service-config.properties";
  public static final String CONVENIENT_BUNDLE_IN_PROCESS_SERVICE_CONFIG_PATH_PROPERTY = "bundle-in-process-service-config-path";
  public static final String CONF_FOLDER_PROPERTY = "service-conf-folder";
  /**
   * Set by start, and read by shutdown and getServer; null means there is no server, in which case
   * shutdown does nothing.
   */
  private volatile Server myServer;
  /**
   * Starts as STARTING, so getStatus reports STARTING even before start has been called, and it
   * stays STARTING after a failed start.
   */
  private final AtomicReference<Status> myStatus = new AtomicReference<>(Status.STARTING);
  public static final String SERVICE_CONFIG_PROPERTIES = "service-config.properties";
  private static final long GRACEFUL_STOP_TIMEOUT_MS = 5000;
  /**
   * Read once into a local by each accessor, so its null check and its use see the same value even
   * if shutdown clears the field concurrently.
   */
  private volatile CommonContextProvider myConfigurationProvider;

  /**
   * Later sources override earlier ones: first the defaults plus the saved file, then the
   * command-line properties, then the conf folder path, which is set last and so always wins.
   */
  public void configure(@NotNull ConfiguringContextProvider contextProvider) throws ConfiguringException {
    myConfigurationProvider = contextProvider;
    try {
      LoggingUtil.setupConsoleLogging(contextProvider.getLogLevel() == LogLevel.DEBUG);

      Properties properties = new Properties();
      Properties allProperties = getAllProperties();
      // Drops the saved marker so it survives only if the command line supplies it again; start
      // and createConvenientConfigFileIfNeeded both branch on it.
      allProperties.remove("bundledin");
      properties.putAll(allProperties);
      properties.putAll(getCommandLineProperties(contextProvider));
      properties.setProperty(CONF_FOLDER_PROPERTY, contextProvider.getAppConfFolder().getAbsolutePath());
      configure(properties);
    }
    finally {
      myConfigurationProvider = null;
    }
  }

  @NotNull
  protected Properties getCommandLineProperties(ConfiguringContextProvider serviceConfigurationProvider) throws ConfiguringException {
    return PropertiesUtil.convertToProperties(serviceConfigurationProvider.getNewProperties());
  }

  public final void configure(@NotNull Properties properties, @NotNull CommonContextProvider serviceConfigurationProvider) {
    myConfigurationProvider = serviceConfigurationProvider;
    try {
      configure(properties);
    }
    finally {
      myConfigurationProvider = null;
    }
  }

  /**
   * getAllProperties runs before the try, so a failure while reading the config file escapes
   * unwrapped rather than as a StartupException.
   */
  public void start(@NotNull StartupContextProvider contextProvider) throws StartupException {
    myConfigurationProvider = contextProvider;
    // Captured before logging is touched, so both logging steps know whether this method, and not
    // the host, owns the logging setup.
    boolean isLoggingSystemConfigured = LoggingUtil.isConfigured();
    Properties properties = getAllProperties();
    try {
      String bundledInProperty = properties.getProperty("bundledin");
      if (bundledInProperty != null) {
        // Thrown inside the try, so the catch below wraps it again with the same message.
        throw new StartupException("This service is configured to be started together with Bundle process. " +
                                   "You might start entire product instead of starting this particular service separately.");
      }
      beforeStart(properties);
      configureLoggingForStarting(properties, isLoggingSystemConfigured, contextProvider);
      setTempDir(properties);
      myServer = createServer(properties);

      myStatus.set(Status.STARTING);
      myServer.start();

      // Checked after start() returns, so a server that stops quietly still fails startup and the
      // status never reaches RUNNING.
      if (!myServer.isStarted()) {
        throw new StartupException("Something went wrong. Server not started.");
      }

      myStatus.set(Status.RUNNING);
      onStarted(properties);
    }
    catch (Throwable ex) {
      throw new StartupException(ex.getMessage(), ex);
    }
    finally {
      // Runs on both success and failure, switching logging off the console only when this method
      // configured it.
      configureLoggingAfterStarted(properties, isLoggingSystemConfigured, contextProvider);
    }
  }

  protected void beforeStart(@NotNull Properties properties) {
    // nothing to do
  }

  protected void onStarted(@NotNull Properties properties) {
    // nothing to do
  }

  private void configureLoggingForStarting(Properties properties, boolean isLoggingSystemConfigured, @NotNull StartupContextProvider contextProvider) {
    JavaUtilLoggingToSlf4jBridge.install();
    if (!isLoggingSystemConfigured) {
      setupLogging(properties, isDebugEnabled(contextProvider), true);
    }
  }

  protected void configureLoggingAfterStarted(Properties properties, boolean isLoggingSystemConfigured, @NotNull StartupContextProvider contextProvider) {
    if (!isLoggingSystemConfigured) {
      setupLogging(properties, isDebugEnabled(contextProvider), false); // to stop writing messages to console
    }
  }


  protected Logger getLogger() {
    return LoggerFactory.getLogger(getClass());
  }

  @NotNull
  public StatusDescriptor getStatus() {
    return new StatusDescriptor(myStatus.get(), null);
  }


  /**
   * The stop timeout is 0 when forced and GRACEFUL_STOP_TIMEOUT_MS (5000) otherwise; failures from
   * stop are logged and not thrown. The suggested exit code is returned unchanged whether or not a
   * server was running.
   */
  public AppExitCode shutdown(boolean force, AppExitCode suggestedExitCode) {
    if (myServer != null) {
      getLogger().info(String.format("Stopping %s", getServicePresentableName(getAllProperties())));
      myStatus.set(Status.SHUTTING_DOWN);
      myServer.setStopTimeout(force ? 0 : GRACEFUL_STOP_TIMEOUT_MS);
      try {
        myServer.stop();
      }
      catch (Throwable throwable) {
        getLogger().error("Could not stop Jetty", throwable);
      }
      // Cleared after stop even if stop threw, so a second shutdown call skips the stop and the
      // provider-dependent lookups fail from here on.
      myServer = null;
      myConfigurationProvider = null;
    }
    return suggestedExitCode;
  }

  /**
   * Persists the merged properties to getConfigPath, which makes this call's values what later
   * getAllProperties calls load.
   */
  protected void configure(@NotNull Properties properties) {
    setTempDir(properties);
    ConfiguratorUtils.savePropertiesFile(getConfigPath(), properties);
    createConvenientConfigFileIfNeeded(properties);
  }

  /**
   * Return the path to service home directory.
   *
   * @return path to service home directory
   */
  @NotNull
  protected File getServiceHome() {
    // Configure sets this only for its own duration, but start leaves it set until shutdown, so
    // running services can use it.
    CommonContextProvider configurationProvider = myConfigurationProvider;
    if (configurationProvider == null) {
      throw new RuntimeException("Called getServiceHome before start");
    }
    return configurationProvider.getServiceHome();
  }

  /**
   * Return the path to service configuration directory.
   *
   * @return path to service configuration directory
   */
  @NotNull
  protected final File getConfFolder() {
    CommonContextProvider configurationProvider = myConfigurationProvider;
    if (configurationProvider == null) {
      throw new RuntimeException("Called getConfFolder before start");
    }
    return configurationProvider.getAppConfFolder();
  }

  @NotNull
  protected File getLogsDirectory() {
    CommonContextProvider configurationProvider = myConfigurationProvider;
    if (configurationProvider == null) {
      throw new RuntimeException("Called getLogsDirectory before start");
    }
    return configurationProvider.getLogsDirectory();
  }

  /**
   * It is service presentable name
   *
   * @return service human readable name
   */
  @NotNull
  protected String getServicePresentableName(@NotNull Properties serviceProperties) {
    // Throws a StatusException when the property is missing, which makes shutdown's log line
    // depend on a correctly saved config.
    return getMandatoryProperty("presentation-service-name", serviceProperties);
  }

  @NotNull
  protected String getServiceCookieName() {
    return "JSESSIONID";
  }

  /**
   * Get service configuration file descriptor.
   *
   * @return path to service configuration file
   */
  @NotNull
  protected File getConfigPath() {
    // By default the config path and the convenient file coincide, so
    // createConvenientConfigFileIfNeeded writes its pointer file only when a subclass overrides
    // this method.
    return getConvenientConfigFile();
  }

  @NotNull
  protected final File getConvenientConfigFile() {
    return new File(getConfFolder(), SERVICE_CONFIG_PROPERTIES);
  }

  @NotNull
  protected abstract Server createServer(Properties properties) throws Exception;

  /**
   * @return log file name
   */
  @NotNull
  protected abstract String getLogFileName(Properties properties);

  /**
   * For example, a logs directory of /var/log/svc and a log file name of svc.log give
   * /var/log/svc/svc.log.
   */
  private void setupLogging(Properties properties, boolean enableDebugMessages, boolean consoleLogging /*should log to System.out*/) {
    String logsDir = getMandatoryProperty(ServiceProperties.LOGS_DIR_PROPERTY, properties);
    File logPath = new File(logsDir, getLogFileName(properties));
    LoggingUtil.setupLogging(enableDebugMessages, logPath, consoleLogging);
  }

  @NotNull
  protected String getMandatoryProperty(String propertyName) {
    return getMandatoryProperty(propertyName, getAllProperties());
  }

  @NotNull
  protected String getMandatoryProperty(String propertyName, @NotNull Properties properties) {
    String value = properties.getProperty(propertyName);
    // The error names the file from getConfigPath, so reaching this also requires a provider to be
    // set.
    if (value == null) {
      throw new StatusException(String.format("Mandatory config property '%s' is not found in config file '%s'", propertyName, getConfigPath()));
    }
    return value;
  }

  @NotNull
  protected Properties getAllProperties() {
    // Defaults go in first so that a saved file can override them; a missing file just yields the
    // defaults, and it is logged at debug level only once logging is configured.
    Properties ps = new Properties();
    ps.putAll(getDefaultProperties());
    File configPath = getConfigPath();
    if (configPath.exists()) {
      ps.putAll(ConfiguratorUtils.loadPropertiesFile(configPath));
    } else if (LoggingUtil.isConfigured()) {
      getLogger().debug(String.format("Properties file %s is not found", configPath));
    }
    return ps;
  }

  @NotNull
  protected Properties getDefaultProperties() {
    Properties ps = new Properties();
    // With the default cookie name JSESSIONID, the path parameter name becomes jsessionid.
    ps.setProperty("org.eclipse.jetty.servlet.SessionCookie", getServiceCookieName());
    ps.setProperty("org.eclipse.jetty.servlet.SessionIdPathParameterName", getServiceCookieName().toLowerCase());
    return ps;
  }

  protected final Server getServer() {
    return myServer;
  }

  protected final void setInitParameters(Properties properties, ContextHandler contentHandler) {
    // Each string-valued property becomes an init parameter of the handler, keeping its name and
    // value.
    for (String propName : properties.stringPropertyNames()) {
      contentHandler.setInitParameter(propName, properties.getProperty(propName));
    }
    // Set after the loop, so this overrides any property of the same name; it needs a provider,
    // which means it works only during start or after it.
    contentHandler.setInitParameter("is-debug-mode", Boolean.valueOf(myConfigurationProvider.getLogLevel().isDebugEnabled()).toString());
  }

  private void setTempDir(@NotNull Properties properties) {
    try {
      // Only IOException is caught and logged; anything else thrown while resolving the temp dir
      // property propagates to the caller.
      SystemUtil.setTempDir(Paths.get(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, ServiceProperties.TEMP_DIR_PROPERTY)));
    }
    catch (IOException e) {
      getLogger().warn(String.format("Cannot set temp dir for service %s", getServicePresentableName(properties)), e);
    }
  }

  private void createConvenientConfigFileIfNeeded(Properties properties) {
    // For a service started inside the bundle process whose config lives elsewhere, writes a small
    // file at the conventional location that holds only the absolute path of the real config.
    if (properties.containsKey("bundledin")) {
      File configPath = getConfigPath();
      File convenientConfigPathForBundleInProcessService = getConvenientConfigFile();
      if (!configPath.equals(convenientConfigPathForBundleInProcessService)) {
        Properties inProcessProperties = new Properties();
        inProcessProperties.setProperty(CONVENIENT_BUNDLE_IN_PROCESS_SERVICE_CONFIG_PATH_PROPERTY, configPath.getAbsolutePath());
        ConfiguratorUtils.savePropertiesFile(convenientConfigPathForBundleInProcessService, inProcessProperties);
      }
    }

    // Runs whether or not the bundled marker is present.
    removeLegacyConvenientConfigFile();
  }

  protected final boolean isDebugEnabled(StartupContextProvider contextProvider) {
    return contextProvider.getLogLevel() == LogLevel.DEBUG;
  }

  private void removeLegacyConvenientConfigFile() {
    // The legacy file sits in the service home rather than the conf folder; deletion failures are
    // only logged at debug level.
    File legacyConvenientConfigFile = new File(getServiceHome(), SERVICE_CONFIG_PROPERTIES);
    try {
      Files.deleteIfExists(legacyConvenientConfigFile.toPath());
    }
    catch (Exception ex) {
      getLogger().debug(String.format("Can not remove legacy config file: [%s]", legacyConvenientConfigFile.getPath()), ex);
    }
  }
}
