/*
 * Configures log4j for the launcher from a classpath XML resource chosen by the logger mode. init
 * collects the logs folder, file names, console level and prefix into a property map, stores it
 * with the mode in LoggersEx and the level in Loggers, then publishes the map as system properties
 * and runs DOMConfigurator on the default repository. On the first init it also configures a
 * second repository kept in ProcessContext and registers a Destroyer step that writes the finish
 * line through it and shuts it down. reinit repeats the setup for a new logs folder and keeps
 * everything else.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.AppFixedFiles;
import com.jetbrains.launcher.Destroyer;
import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.ProcessContext;
import com.jetbrains.launcher.util.FileUtil;
import com.jetbrains.launcher.util.RuntimeUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogInitializer {
  @NotNull
  private static final String LAUNCHER_LOGS_DIR_PROP = "launcher_logs_dir";
  @NotNull
  private static final String LAUNCHER_LOG_FILE_NAME_PROP = "launcher_log_file_name";
  @NotNull
  private static final String LAUNCHER_APP_FILE_NAME_PROP = "launcher_app_file_name";
  @NotNull
  private static final String LAUNCHER_CONSOLE_LOG_LEVEL_PROP = "launcher_console_log_level";
  @NotNull
  private static final String LAUNCHER_LOG_PREFIX_PROP = "launcher_log_prefix";

  @NotNull
  private static final ProcessContext.Key<LoggerRepository> LOGGER_REPOSITORY_COPY_KEY = new ProcessContext.Key<LoggerRepository>() {
    @NotNull
    @Override
    public LoggerRepository createDefaultValue() {
      LoggerRepository repository = LoggerRepositorySelector.createLoggerRepository();
      if (repository == null) $$$reportNull$$$0(0);
      return repository;
    }

    private void $$$reportNull$$$0(int i) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/launcher/log/LogInitializer$1", "createDefaultValue"));
    }
  };

  private LogInitializer() {
    // None instances
  }

  /**
   * Must run before reinit, which reads the mode and properties stored here. Map values may be
   * null when no logs folder is needed, no file name is given or there is no prefix; they are kept
   * so that setupLog4j clears the matching system property.
   */
  public static void init(
      @NotNull AppFixedFiles appFiles,
      @NotNull File launcherLogsFolder,
      @NotNull LoggerMode mode,
      @NotNull LogLevel logLevel,
      @Nullable String logPrefix,
      boolean firstInit
  ) throws InitException {
    if (appFiles == null) $$$reportNull$$$0(0);
    if (launcherLogsFolder == null) $$$reportNull$$$0(1);
    if (mode == null) $$$reportNull$$$0(2);
    if (logLevel == null) $$$reportNull$$$0(3);

    Map<String, String> logProperties = new HashMap<String, String>();
    // The map is filled inside try so that the finally block still records the mode, the level and
    // whatever properties are set if checkLogsFolder throws InitException; setupLog4j is then
    // skipped because the exception propagates.
    try {
      logProperties.put(LAUNCHER_LOGS_DIR_PROP, checkLogsFolder(launcherLogsFolder, mode));

      String appFileName = appFiles.getAppFileName();
      logProperties.put(LAUNCHER_APP_FILE_NAME_PROP, appFileName);

      logProperties.put(LAUNCHER_LOG_FILE_NAME_PROP, prepareLogFileName(mode.getLogFileName(), appFileName));
      logProperties.put(LAUNCHER_CONSOLE_LOG_LEVEL_PROP, logLevel.name());
      logProperties.put(LAUNCHER_LOG_PREFIX_PROP, logPrefix);
    }
    finally {
      LoggersEx.init(mode, logProperties);
      Loggers.init(logLevel);
    }

    setupLog4j();

    // Only a first call writes the start line, builds and configures the copy repository and
    // registers cleanup; later calls configure only the default repository.
    if (firstInit) {
      Logger.getRootLogger().trace(LoggersEx.START_LINE);

      final LoggerRepository loggerRepositoryCopy = ProcessContext.get().getOrCreateValue(LOGGER_REPOSITORY_COPY_KEY);
      setupLog4j(loggerRepositoryCopy);
      // Cleanup
      Destroyer.get().addStep(new Runnable() {
        @Override
        public void run() {
          // At shutdown the selector's loggers are muted first; then the finish line goes through
          // the copy, which was configured from the same resource, and the copy is shut down.
          LoggerRepositorySelector.INSTANCE.muteLoggers();

          loggerRepositoryCopy.getRootLogger().trace(LoggersEx.FINISH_LINE);
          loggerRepositoryCopy.shutdown();
        }
      });

      LoggersEx.setInitialized();
    }
  }

  @Nullable
  private static String checkLogsFolder(@NotNull File logsFolder, @NotNull LoggerMode mode) throws InitException {
    if (logsFolder == null) $$$reportNull$$$0(4);
    if (mode == null) $$$reportNull$$$0(5);

    // Returns null when the mode needs no logs folder, which later clears launcher_logs_dir;
    // otherwise the folder is created or checked for write access before its path is used.
    return mode.isLogsFolderNeeded() ? checkAndGetLogsDirectoryProperty(logsFolder) : null;
  }

  @Nullable
  private static String prepareLogFileName(@Nullable String logFileName, @NotNull String appFileName) {
    if (appFileName == null) $$$reportNull$$$0(6);

    // For example, a mode file name "@APP_FILE_NAME@.log" with appFileName "tool" becomes
    // "tool.log"; a null name stays null.
    return logFileName == null ? null : logFileName.replace("@APP_FILE_NAME@", appFileName);
  }

  /**
   * Replaces only the logs directory and keeps the mode, the level, the initialized flag and the
   * other properties. The map is copied because getLogProperties returns a read-only view, and the
   * copy repository is reconfigured only if a first init created it.
   */
  public static void reinit(@NotNull File newLauncherLogsFolder) throws InitException {
    if (newLauncherLogsFolder == null) $$$reportNull$$$0(7);

    LoggerMode loggerMode = LoggersEx.getLoggerMode();

    Map<String, String> logProperties = new HashMap<String, String>(LoggersEx.getLogProperties());
    logProperties.put(LAUNCHER_LOGS_DIR_PROP, checkLogsFolder(newLauncherLogsFolder, loggerMode));
    LoggersEx.init(loggerMode, logProperties);

    setupLog4j();

    final LoggerRepository loggerRepositoryCopy = ProcessContext.get().getValue(LOGGER_REPOSITORY_COPY_KEY);
    if (loggerRepositoryCopy != null) {
      setupLog4j(loggerRepositoryCopy);
    }
  }

  @NotNull
  private static String checkAndGetLogsDirectoryProperty(@NotNull File logsFolder) throws InitException {
    if (logsFolder == null) $$$reportNull$$$0(8);

    RuntimeUtil.createDirIfNeededAndCheckItIsWritable(logsFolder, "logs directory");

    String logsProperty = logsFolder.getPath();
    // Ensures a trailing separator: "/var/log/app" becomes "/var/log/app/" on Unix, and
    // "/var/log/app/" is left as it is.
    if (!logsProperty.endsWith(File.separator)) {
      logsProperty += File.separator;
    }
    String result = logsProperty;
    if (result == null) $$$reportNull$$$0(9);
    return result;
  }

  /**
   * Synchronized on the class, so two callers cannot interleave their writes to the process-wide
   * system properties with configuration.
   */
  public synchronized static void setupLog4j() {
    setupLog4j(LogManager.getLoggerRepository());
  }

  private synchronized static void setupLog4j(@NotNull LoggerRepository loggerRepository) {
    if (loggerRepository == null) $$$reportNull$$$0(10);

    // Log4j's DOM configurator fills ${name} references from system properties, so each entry is
    // published first; a null value removes a property left over from an earlier setup.
    for (Map.Entry<String, String> property : LoggersEx.getLogProperties().entrySet()) {
      String value = property.getValue();
      if (value == null) {
        System.clearProperty(property.getKey());
      }
      else {
        System.setProperty(property.getKey(), value);
      }
    }

    InputStream configStream = LogInitializer.class.getClassLoader().getResourceAsStream(
        LoggersEx.getLoggerMode().getConfigFileName());
    try {
      new DOMConfigurator().doConfigure(configStream, loggerRepository);
    }
    finally {
      FileUtil.close(configStream);
    }
  }

  private static void $$$reportNull$$$0(int i) {
    String format;
    switch (i) {
      default:
      case 0:
      case 6:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 10:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      case 9:
        format = "@NotNull method %s.%s must not return null";
        break;
    }

    int i1;
    switch (i) {
      default:
      case 0:
      case 6:
        i1 = 3;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 10:
        i1 = 3;
        break;
      case 9:
        i1 = 2;
        break;
    }
    Object[] args = new Object[i1];
    switch (i) {
      default:
      case 0:
        args[0] = "appFiles";
        break;
      case 6:
        args[0] = "appFileName";
        break;
      case 1:
        args[0] = "launcherLogsFolder";
        break;
      case 2:
      case 5:
        args[0] = "mode";
        break;
      case 3:
        args[0] = "logLevel";
        break;
      case 4:
      case 8:
        args[0] = "logsFolder";
        break;
      case 7:
        args[0] = "newLauncherLogsFolder";
        break;
      case 10:
        args[0] = "loggerRepository";
        break;
      case 9:
        args[0] = "com/jetbrains/launcher/log/LogInitializer";
        break;
    }
    switch (i) {
      default:
      case 0:
      case 6:
        args[1] = "com/jetbrains/launcher/log/LogInitializer";
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
      case 8:
      case 10:
        args[1] = "com/jetbrains/launcher/log/LogInitializer";
        break;
      case 9:
        args[1] = "checkAndGetLogsDirectoryProperty";
        break;
    }
    switch (i) {
      default:
      case 0:
        args[2] = "init";
        break;
      case 1:
      case 2:
      case 3:
        args[2] = "init";
        break;
      case 4:
      case 5:
        args[2] = "checkLogsFolder";
        break;
      case 6:
        args[2] = "prepareLogFileName";
        break;
      case 7:
        args[2] = "reinit";
        break;
      case 8:
        args[2] = "checkAndGetLogsDirectoryProperty";
        break;
      case 9:
        break;
      case 10:
        args[2] = "setupLog4j";
        break;
    }

    String format2 = String.format(format, args);
    throw (i != 9) ?
        new IllegalArgumentException(format2) :
        new IllegalStateException(format2);
  }
}
