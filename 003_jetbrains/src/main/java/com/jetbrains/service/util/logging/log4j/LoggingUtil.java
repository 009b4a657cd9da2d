/*
 * Builds and installs a Log4j2 configuration in code, with no configuration file. It can add a
 * size-rolled file appender, a console appender, or both, at DEBUG or INFO level. A companion
 * check reports whether some real configuration is already active.
 */
package com.jetbrains.service.util.logging.log4j;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.NullConfiguration;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.AppenderRefComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Utils to setup Log4j2
 */
public class LoggingUtil {
  /**
   * Timestamp, level padded to six characters, logger name fitted to exactly thirty characters,
   * then the message.
   */
  private static final String LOGGING_PATTERN = "[%d] %6p - %30.30c - %m %n";
  /**
   * Console lines carry only the message after a "* " marker, with no time or level.
   */
  private static final String CONSOLE_LOGGING_PATTERN = "* %m %n";

  /**
   * Console-only shortcut with no log file.
   */
  public static void setupConsoleLogging(boolean debug) {
    setupLogging(debug, null, true);
  }

  /**
   * Both appenders get the same threshold as the root logger. With a null targetFile and
   * consoleLogging false, the root logger has no appender, and only the Jetty logger override is
   * added.
   */
  public static void setupLogging(boolean enableDebugMessages, @Nullable File targetFile, boolean consoleLogging) {
    ConfigurationBuilder<BuiltConfiguration> configBuilder = ConfigurationBuilderFactory.newConfigurationBuilder();
    RootLoggerComponentBuilder rootLoggerComponentBuilder = configBuilder.newRootLogger(enableDebugMessages ? Level.DEBUG : Level.INFO);

    if (targetFile != null) {

      File parent = targetFile.getParentFile();
      // The parent directory is created up front. If creation fails, the method throws a
      // RuntimeException instead of leaving Log4j to fail later.
      if (parent != null && !parent.isDirectory()) {
        if (!parent.mkdirs()) {
          throw new RuntimeException("Could not create directory " + parent);
        }
      }

      LayoutComponentBuilder layoutBuilder = configBuilder.newLayout("PatternLayout")
        .addAttribute("pattern", LOGGING_PATTERN);

      // The file rolls over once it reaches about 10 MB.
      ComponentBuilder triggeringPolicy = configBuilder
        .newComponent("Policies")
        .addComponent(configBuilder.newComponent("SizeBasedTriggeringPolicy")
                        .addAttribute("size", "10Mb"));

      // Keeps at most three archives. With fileIndex "min", the newest archive gets index 1 and
      // older ones shift upward.
      ComponentBuilder strategy = configBuilder
        .newComponent("DefaultRolloverStrategy")
        .addAttribute("max", 3)
        .addAttribute("fileIndex", "min");


      AppenderComponentBuilder appenderComponentBuilder = configBuilder.newAppender("FILE", "RollingFile")
        .addAttribute("fileName", targetFile.getAbsolutePath())
        .addAttribute("filePattern", targetFile.getAbsolutePath().replace(".log", "") + "-%i.log.gz")
        .addComponent(triggeringPolicy)
        .addComponent(strategy)
        .add(layoutBuilder);
      configBuilder.add(appenderComponentBuilder);

      AppenderRefComponentBuilder fileAppenderRef = configBuilder.newAppenderRef("FILE").addAttribute("level", enableDebugMessages ? "debug" : "info");
      rootLoggerComponentBuilder.add(fileAppenderRef);
    }

    if (consoleLogging) {

      LayoutComponentBuilder consoleLayoutBuilder = configBuilder.newLayout("PatternLayout")
        .addAttribute("pattern", CONSOLE_LOGGING_PATTERN);

      AppenderComponentBuilder consoleAppenderComponentBuilder = configBuilder.newAppender("CONSOLE", "Console")
        .add(consoleLayoutBuilder);
      configBuilder.add(consoleAppenderComponentBuilder);

      AppenderRefComponentBuilder consoleAppenderRef = configBuilder.newAppenderRef("CONSOLE").addAttribute("level", enableDebugMessages ? "debug" : "info");
      rootLoggerComponentBuilder.add(consoleAppenderRef);

    }

    // The root logger is added only after both optional appender refs are attached to it.
    configBuilder.add(rootLoggerComponentBuilder);

    // Suppress unwanted logging
    configBuilder.add(configBuilder.newLogger("org.eclipse.jetty.webapp.StandardDescriptorProcessor", Level.WARN));

    // Installs the built configuration through Configurator.
    Configurator.initialize(configBuilder.build());

  }

  /**
   * Returns true when the context is not a log4j-core LoggerContext. It returns false when there
   * is no config location or the configuration is Log4j's Null or Default fallback. Otherwise it
   * returns true only if some existing logger has a level other than OFF.
   */
  public static boolean isConfigured() {
    if (!(LogManager.getContext() instanceof LoggerContext)) {
      return true;
    }

    LoggerContext loggerContext = (LoggerContext) LogManager.getContext();
    if (loggerContext.getConfigLocation() == null || loggerContext.getConfiguration() instanceof NullConfiguration || loggerContext.getConfiguration() instanceof DefaultConfiguration) {
      return false;
    }

    // With no loggers created yet, the loop never runs and the result is false.
    for (Logger logger : loggerContext.getLoggers()) {
      if (!Level.OFF.equals(logger.getLevel())) {
        return true;
      }
    }

    return false;
  }
}
