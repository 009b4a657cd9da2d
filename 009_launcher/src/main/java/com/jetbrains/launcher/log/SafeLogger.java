/*
 * Sends each message either to the wrapped log4j logger or to ConsoleLogger, deciding on every
 * call by asking LoggersEx whether loggers are initialized, so one instance works both before and
 * after logging is set up. The error and debug paths drop messages that StringUtil.isEmpty
 * rejects; the init-error path has no such check.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.InitException;
import com.jetbrains.launcher.util.StringUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SafeLogger {
  @NotNull
  private final Logger myLog;

  /**
   * Writes to the given log4j logger, or falls back to ConsoleLogger while loggers are not initialized
   */
  public SafeLogger(@NotNull Logger log) {
    myLog = log;
  }

  public void safeError(@Nullable String message) {
    // The check runs before the initialization test, so an empty message reaches neither the log4j
    // logger nor the console.
    if (StringUtil.isEmpty(message))
      return;

    if (LoggersEx.isInitialized())
      myLog.error(message);
    else
      ConsoleLogger.error(message);
  }

  public void safeDebug(@Nullable String message) {
    if (StringUtil.isEmpty(message))
      return;

    if (LoggersEx.isInitialized())
      myLog.debug(message);
    else
      ConsoleLogger.debug(message);
  }

  public void safeInitError(@NotNull InitException e) {
    String message = e.getMessage();
    Throwable cause = e.getCause();

    // With a cause, log4j gets the message on its own and then again with the cause attached,
    // while the console path prints the message and the cause as separate entries.
    if (LoggersEx.isInitialized()) {
      myLog.error(message);
      if (cause != null)
        myLog.error(message, cause);
    } else {
      ConsoleLogger.error(message);
      if (cause != null)
        ConsoleLogger.error(cause);
    }
  }
}
