package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.Hierarchy;
import org.jetbrains.annotations.NotNull;

/**
 * Gives every ProcessContext its own log4j hierarchy, so launchers embedded in one JVM (and
 * their threads, which inherit the context) log to their own appenders.
 */
public class LoggerRepositorySelector implements RepositorySelector {
  @NotNull
  public static final LoggerRepositorySelector INSTANCE = new LoggerRepositorySelector();

  @NotNull
  private static final Object GUARD = new Object();

  @NotNull
  private static final ProcessContext.Key<LoggerRepository> REPOSITORY_KEY = new ProcessContext.Key<LoggerRepository>() {
    @NotNull
    @Override
    public LoggerRepository createDefaultValue() {
      return createLoggerRepository();
    }
  };

  private static boolean ourInstalled = false;

  private LoggerRepositorySelector() {
  }

  /**
   * Installs this selector into log4j once per class loader.
   */
  public static synchronized void init() {
    if (!ourInstalled) {
      LogManager.setRepositorySelector(INSTANCE, GUARD);
      ourInstalled = true;
    }
  }

  @NotNull
  public static LoggerRepository createLoggerRepository() {
    return new Hierarchy(new RootLogger(Level.DEBUG));
  }

  @Override
  public LoggerRepository getLoggerRepository() {
    return ProcessContext.get().getOrCreateValue(REPOSITORY_KEY);
  }

  /**
   * Gives the current context a fresh, unconfigured hierarchy.
   */
  public void initRepository() {
    ProcessContext.get().createValue(REPOSITORY_KEY);
  }

  /**
   * Closes the appenders of the current context's hierarchy.
   */
  public void shutdownRepository() {
    LoggerRepository repository = ProcessContext.get().getValue(REPOSITORY_KEY);
    if (repository != null) {
      repository.shutdown();
    }
  }

  /**
   * Stops all output of the current context's hierarchy, e.g. while it is being torn down.
   */
  public void muteLoggers() {
    LoggerRepository repository = ProcessContext.get().getValue(REPOSITORY_KEY);
    if (repository != null) {
      repository.setThreshold(Level.OFF);
    }
  }
}
