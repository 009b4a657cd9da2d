/*
 * Logs a throwable as a one-line message at a chosen level, then passes it to logStackTrace for
 * the stack trace. logStackTrace emits the trace at the requested level only when the global level
 * reported by Loggers has debug enabled; otherwise it sends the trace at debug level. Messages
 * combine an optional prefix with the exception message and pass through UserMessageTransformer.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.UserMessageTransformer;
import com.jetbrains.launcher.log.Loggers;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExceptionUtil {
  public static void logError(@NotNull Logger log, @NotNull Throwable e) {
    logError(log, null, e);
  }

  public static void logError(@NotNull Logger log, @Nullable String messagePrefix, @NotNull Throwable e) {
    String message = buildMessage(messagePrefix, e);
    log.error(message);

    logStackTrace(log, message, Level.ERROR, e);
  }

  public static void logWarning(@NotNull Logger log, @NotNull Throwable e) {
    logWarning(log, null, e);
  }

  public static void logWarning(@NotNull Logger log, @Nullable String messagePrefix, @NotNull Throwable e) {
    String message = buildMessage(messagePrefix, e);
    log.warn(message);

    logStackTrace(log, message, Level.WARN, e);
  }

  public static void logDebug(@NotNull Logger log, @Nullable String messagePrefix, @NotNull Throwable e) {
    String message = buildMessage(messagePrefix, e);
    log.debug(message);

    logStackTrace(log, message, Level.DEBUG, e);
  }

  public static @NotNull String buildMessage(@Nullable String messagePrefix, @NotNull Throwable e) {
    // With prefix "Copy failed" and message "disk full", the text before transformation is "Copy
    // failed: disk full". A null exception message becomes the text null through string
    // concatenation.
    return UserMessageTransformer.transform((messagePrefix == null ? "" : messagePrefix + ": ") + e.getMessage());
  }

  public static void logCommandFailure(@NotNull Logger log, @NotNull String message, @Nullable Throwable e, boolean logError, boolean isUserAction) {
    // The error line depends only on logError, while the stack trace is logged only for user
    // actions that carry a throwable, independently of logError.
    if (logError)
      log.error(message);

    if (isUserAction && e != null)
      ExceptionUtil.logStackTrace(log, message, e);
  }

  public static void logStackTrace(@NotNull Logger log, @NotNull String message, @NotNull Throwable e) {
    logStackTrace(log, message, Level.ERROR, e);
  }

  public static void logStackTrace(@NotNull Logger log, @NotNull String message, @NotNull Level logLevel, @NotNull Throwable e) {
    if (Loggers.getLogLevel().isDebugEnabled()) {
      log.log(logLevel, message, e);
    } else {
      log.debug(message, e);
    }
  }
}
