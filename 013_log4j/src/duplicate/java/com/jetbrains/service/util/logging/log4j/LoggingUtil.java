/*
 * Builds a Log4j 2 configuration in code, installs it, and reports whether a usable configuration
 * is already active. setupLogging creates a root logger at DEBUG or INFO and can attach a
 * size-rolled, gzipped file appender and a console appender. It also limits one Jetty logger to
 * WARN before passing the built configuration to Configurator.initialize. setupConsoleLogging is
 * the console-only shortcut, and isConfigured only reads the current LoggerContext.
 */
package com.jetbrains.service.util.logging.log4j;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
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

public class LoggingUtil {

    /**
     * Prints the timestamp, the level padded to 6 characters, the logger name padded or truncated
     * to exactly 30 characters, then the message and a newline.
     */
    private static final String LOGGING_PATTERN = "[%d] %6p - %30.30c - %m %n";
    /**
     * Console lines carry only a "* " marker and the message, with no timestamp, level or logger
     * name.
     */
    private static final String CONSOLE_LOGGING_PATTERN = "* %m %n";

    public static void setupConsoleLogging(boolean debug) {
        setupLogging(debug, null, true);
    }

    public static void setupLogging(boolean enableDebugMessages, @Nullable File targetFile, boolean consoleLogging) {
        ConfigurationBuilder<BuiltConfiguration> configBuilder = ConfigurationBuilderFactory.newConfigurationBuilder();
        // The root level follows the debug flag, and each appender ref below repeats that same
        // level.
        RootLoggerComponentBuilder rootLoggerComponentBuilder = configBuilder.newRootLogger(enableDebugMessages ? Level.DEBUG : Level.INFO);

        if (targetFile != null) {
            File parent = targetFile.getParentFile();
            // A bare file name has no parent, so nothing needs creating. An existing directory is
            // kept as is. If the directory is missing and mkdirs fails, setup stops before any
            // appender is built.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new RuntimeException("Could not create directory " + parent);
            }

            LayoutComponentBuilder layoutBuilder = configBuilder.newLayout("PatternLayout")
                    .addAttribute("pattern", LOGGING_PATTERN);

            // Rolls the file over once it grows past 10 MB.
            ComponentBuilder triggeringPolicy = configBuilder.newComponent("Policies")
                    .addComponent(configBuilder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "10Mb"));

            // Keeps at most 3 archives. With fileIndex "min", the newest archive takes index 1 and
            // older ones move to higher indexes.
            ComponentBuilder strategy = configBuilder.newComponent("DefaultRolloverStrategy")
                    .addAttribute("max", 3)
                    .addAttribute("fileIndex", "min");

            // For example, a target of logs/server.log gives the absolute path of
            // logs/server-%i.log.gz as the archive pattern, so server-1.log.gz is the newest
            // archive.
            AppenderComponentBuilder appenderComponentBuilder = configBuilder.newAppender("FILE", "RollingFile")
                    .addAttribute("fileName", targetFile.getAbsolutePath())
                    .addAttribute("filePattern", targetFile.getAbsolutePath().replace(".log", "") + "-%i.log.gz")
                    .addComponent(triggeringPolicy)
                    .addComponent(strategy)
                    .add(layoutBuilder);
            configBuilder.add(appenderComponentBuilder);

            AppenderRefComponentBuilder fileAppenderRef = configBuilder.newAppenderRef("FILE")
                    .addAttribute("level", enableDebugMessages ? "debug" : "info");
            rootLoggerComponentBuilder.add(fileAppenderRef);
        }

        if (consoleLogging) {
            LayoutComponentBuilder consoleLayoutBuilder = configBuilder.newLayout("PatternLayout")
                    .addAttribute("pattern", CONSOLE_LOGGING_PATTERN);

            AppenderComponentBuilder consoleAppenderComponentBuilder = configBuilder.newAppender("CONSOLE", "Console")
                    .add(consoleLayoutBuilder);
            configBuilder.add(consoleAppenderComponentBuilder);

            AppenderRefComponentBuilder consoleAppenderRef = configBuilder.newAppenderRef("CONSOLE")
                    .addAttribute("level", enableDebugMessages ? "debug" : "info");
            rootLoggerComponentBuilder.add(consoleAppenderRef);
        }

        // The root logger is added only after both optional refs are attached, so it carries
        // whichever appenders were enabled.
        configBuilder.add(rootLoggerComponentBuilder);

        // Applies whatever the debug flag says, so this Jetty class logs only warnings and errors.
        configBuilder.add(configBuilder.newLogger("org.eclipse.jetty.webapp.StandardDescriptorProcessor", Level.WARN));

        Configurator.initialize(configBuilder.build());
    }

    public static boolean isConfigured() {
        if (LogManager.getContext() instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext) LogManager.getContext();

            // A missing config location or a null/default configuration means nothing was configured yet
            if (loggerContext.getConfigLocation() == null || loggerContext.getConfiguration() instanceof NullConfiguration ||
                    loggerContext.getConfiguration() instanceof DefaultConfiguration) {
                return false;
            }

            // Past those checks, the context counts as configured only if at least one logger is
            // not OFF. An empty logger collection yields false.
            for (Logger logger : loggerContext.getLoggers()) {
                if (!Level.OFF.equals(logger.getLevel())) {
                    return true;
                }
            }
            return false;
        }
        // A context that is not a Log4j core LoggerContext cannot be inspected here and is treated
        // as configured.
        return true;
    }


}
