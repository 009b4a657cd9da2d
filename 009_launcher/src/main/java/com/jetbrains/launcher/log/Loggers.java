/*
 * Keeps the console log level in the current ProcessContext as an immutable Loggers object.
 * getLogLevel reads it, with INFO as the fallback when init has not been called, and init replaces
 * the stored object with one holding the new level.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.LogLevel;
import com.jetbrains.launcher.ProcessContext;

import org.jetbrains.annotations.NotNull;

public class Loggers {
  /**
   * Supplies an INFO-level Loggers whenever the context has none stored.
   */
  @NotNull
  private static final ProcessContext.Key<Loggers> LOGGERS_KEY = new ProcessContext.Key<Loggers>() {
    @NotNull
    @Override
    public Loggers createDefaultValue() {
      Loggers loggers = new Loggers(LogLevel.INFO);
      if (loggers == null) $$$reportNull$$$0(0);
      return loggers;
    }

    private void $$$reportNull$$$0(int i) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/launcher/log/Loggers$1", "createDefaultValue"));
    }
  };

  @NotNull
  private final LogLevel myLogLevel;

  private Loggers(@NotNull LogLevel logLevel) {
    if (logLevel == null) $$$reportNull$$$0(0);
    myLogLevel = logLevel;
  }

  @NotNull
  private static Loggers getLoggers() {
    Loggers orCreateValue = ProcessContext.get().getOrCreateValue(LOGGERS_KEY);
    if (orCreateValue == null) $$$reportNull$$$0(1);
    return orCreateValue;
  }

  @NotNull
  public static LogLevel getLogLevel() {
    LogLevel myLogLevel = getLoggers().myLogLevel;
    if (myLogLevel == null) $$$reportNull$$$0(2);
    return myLogLevel;
  }

  /**
   * Stores a new object, because myLogLevel is final. LogInitializer.init calls this from its
   * finally block, so the level is recorded even when that init fails.
   */
  public static void init(@NotNull LogLevel logLevel) {
    if (logLevel == null) $$$reportNull$$$0(3);
    ProcessContext.get().setValue(LOGGERS_KEY, new Loggers(logLevel));
  }

  private static void $$$reportNull$$$0(int i) {
    String format;
    switch (i) {
      default:
      case 0:
      case 3:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      case 1:
      case 2:
        format = "@NotNull method %s.%s must not return null";
        break;
    }

    int i1;
    switch (i) {
      default:
      case 0:
      case 3:
        i1 = 3;
        break;
      case 1:
      case 2:
        i1 = 2;
        break;
    }
    Object[] args = new Object[i1];
    switch (i) {
      default:
      case 0:
      case 3:
        args[0] = "logLevel";
        break;
      case 1:
      case 2:
        args[0] = "com/jetbrains/launcher/log/Loggers";
        break;
    }
    switch (i) {
      default:
      case 0:
        args[1] = "com/jetbrains/launcher/log/Loggers";
        break;
      case 3:
        args[1] = "com/jetbrains/launcher/log/Loggers";
        break;
      case 1:
        args[1] = "getLoggers";
        break;
      case 2:
        args[1] = "getLogLevel";
        break;
    }
    switch (i) {
      default:
      case 0:
        args[2] = "<init>";
        break;
      case 3:
        args[2] = "init";
        break;
      case 1:
      case 2:
        break;
    }

    String format2 = String.format(format, args);
    throw (i != 1 && i != 2) ?
        new IllegalArgumentException(format2) :
        new IllegalStateException(format2);
  }
}
