/*
 * Holds the logger mode, the log4j property map and a flag telling whether the first full
 * initialization has finished, all as one immutable LoggersEx in the current ProcessContext. Until
 * LogInitializer stores values, the default is CONSOLE_ERROR_ONLY mode with no properties and the
 * flag false. Each change builds a new object: init replaces the mode and properties and carries
 * the flag over, while setInitialized keeps the mode and properties and sets the flag.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class LoggersEx {
  /**
   * Shared banner; START_LINE and FINISH_LINE add a suffix to it, and LogInitializer writes them
   * at trace level when logging starts and at shutdown.
   */
  @NotNull
  public static final String SEPARATOR = "================================================================";
  @NotNull
  public static final String START_LINE = SEPARATOR + " (start)";
  @NotNull
  public static final String FINISH_LINE = SEPARATOR + " (finish)";

  @NotNull
  private static final ProcessContext.Key<LoggersEx> LOGGERS_EX_KEY = new ProcessContext.Key<LoggersEx>() {
    @NotNull
    @Override
    public LoggersEx createDefaultValue() {
      LoggersEx ex = new LoggersEx(LoggerMode.CONSOLE_ERROR_ONLY, Collections.<String, String>emptyMap(), false);
      if (ex == null) $$$reportNull$$$0(0);
      return ex;
    }

    private void $$$reportNull$$$0(int i) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/launcher/log/LoggersEx$1", "createDefaultValue"));
    }
  };

  @NotNull
  private final LoggerMode myLoggerMode;

  @NotNull
  private final Map<String, String> myLogProperties;

  /**
   * Becomes true only through setInitialized, and init never resets it, so it survives reinit.
   */
  private final boolean myInitialized;

  private LoggersEx(@NotNull LoggerMode loggerMode, @NotNull Map<String, String> logProperties, boolean initialized) {
    if (loggerMode == null) $$$reportNull$$$0(0);
    if (logProperties == null) $$$reportNull$$$0(1);

    myLoggerMode = loggerMode;
    // The map is stored as passed, without copying; LogInitializer hands in a fresh HashMap on
    // each init and reinit.
    myLogProperties = logProperties;
    myInitialized = initialized;
  }

  @NotNull
  private static LoggersEx getLoggers() {
    LoggersEx orCreateValue = ProcessContext.get().getOrCreateValue(LOGGERS_EX_KEY);
    if (orCreateValue == null) $$$reportNull$$$0(2);
    return orCreateValue;
  }

  @NotNull
  public static LoggerMode getLoggerMode() {
    LoggerMode myLoggerMode = getLoggers().myLoggerMode;
    if (myLoggerMode == null) $$$reportNull$$$0(3);
    return myLoggerMode;
  }

  @NotNull
  public static Map<String, String> getLogProperties() {
    // Callers get a read-only view, so changes must go through init with a new map, as reinit does
    // after copying it.
    Map map = Collections.unmodifiableMap(getLoggers().myLogProperties);
    if (map == null) $$$reportNull$$$0(4);
    return map;
  }

  public static boolean isInitialized() {
    return getLoggers().myInitialized;
  }

  public static void init(@NotNull LoggerMode mode, @NotNull Map<String, String> logProperties) {
    if (mode == null) $$$reportNull$$$0(5);
    if (logProperties == null) $$$reportNull$$$0(6);

    // The current flag is read before storing, so changing the mode or properties does not undo an
    // earlier setInitialized.
    ProcessContext.get().setValue(LOGGERS_EX_KEY, new LoggersEx(mode, logProperties, getLoggers().myInitialized));
  }

  public static void setInitialized() {
    LoggersEx data = getLoggers();
    ProcessContext.get().setValue(LOGGERS_EX_KEY, new LoggersEx(data.myLoggerMode, data.myLogProperties, true));
  }

  /**
   * Indices 2, 3 and 4 are return-value checks, giving a two-argument message and
   * IllegalStateException. Indices 0, 1, 5 and 6 name a parameter of the constructor or of init
   * and throw IllegalArgumentException; for example, 1 names parameter 'logProperties' of <init>.
   */
  private static void $$$reportNull$$$0(int i) {
    String format;
    switch (i) {
      default:
      case 0:
      case 5:
      case 1:
      case 6:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
      case 2:
      case 3:
      case 4:
        format = "@NotNull method %s.%s must not return null";
        break;
    }

    int i1;
    switch (i) {
      default:
      case 0:
      case 5:
      case 1:
      case 6:
        i1 = 3;
        break;
      case 2:
      case 3:
      case 4:
        i1 = 2;
        break;
    }
    Object[] args = new Object[i1];
    switch (i) {
      default:
      case 0:
        args[0] = "loggerMode";
        break;
      case 5:
        args[0] = "mode";
        break;
      case 1:
      case 6:
        args[0] = "logProperties";
        break;
      case 2:
      case 3:
      case 4:
        args[0] = "com/jetbrains/launcher/log/LoggersEx";
        break;
    }
    switch (i) {
      default:
      case 0:
        args[1] = "com/jetbrains/launcher/log/LoggersEx";
        break;
      case 5:
        args[1] = "com/jetbrains/launcher/log/LoggersEx";
        break;
      case 1:
        args[1] = "com/jetbrains/launcher/log/LoggersEx";
        break;
      case 6:
        args[1] = "com/jetbrains/launcher/log/LoggersEx";
        break;
      case 2:
        args[1] = "getLoggers";
        break;
      case 3:
        args[1] = "getLoggerMode";
        break;
      case 4:
        args[1] = "getLogProperties";
        break;
    }
    switch (i) {
      default:
      case 0:
      case 1:
        args[2] = "<init>";
        break;
      case 5:
      case 6:
        args[2] = "init";
        break;
      case 2:
      case 3:
      case 4:
        break;
    }

    String format2 = String.format(format, args);
    throw (i != 2 && i != 3 && i != 4) ?
        new IllegalArgumentException(format2) :
        new IllegalStateException(format2);
  }
}
