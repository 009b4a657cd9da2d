/*
 * Static helpers that write launcher messages to the streams Console currently holds. Errors
 * always go to the error stream, while info and debug lines reach standard output only when the
 * level stored by Loggers enables them.
 */
package com.jetbrains.launcher.log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsoleLogger {
  public static void error() {
    Console.getErr().println();
  }

  public static void error(@NotNull String message) {
    if (message == null) $$$reportNull$$$0(0);
    Console.getErr().println(message);
  }

  public static void error(@NotNull Throwable e) {
    if (e == null) $$$reportNull$$$0(1);
    error(null, e);
  }

  /**
   * The prefix is printed without a newline, so the first line of the stack trace follows it on
   * the same line; a null prefix is simply skipped.
   */
  public static void error(@Nullable String messagePrefix, @NotNull Throwable e) {
    if (e == null) $$$reportNull$$$0(2);

    if (messagePrefix != null) {
      Console.getErr().print(messagePrefix);
    }
    e.printStackTrace(Console.getErr());
  }

  public static void info(@NotNull String message) {
    if (message == null) $$$reportNull$$$0(3);
    if (Loggers.getLogLevel().isInfoEnabled()) {
      Console.getOut().println(message);
    }
  }

  public static void debug(@NotNull String message) {
    if (message == null) $$$reportNull$$$0(4);
    if (Loggers.getLogLevel().isDebugEnabled()) {
      Console.getOut().println(message);
    }
  }

  /**
   * Written whatever the log level; flushing first puts earlier buffered output ahead of the text,
   * and flushing after makes the text appear at once.
   */
  public static void system(@NotNull String text) {
    if (text == null) $$$reportNull$$$0(5);
    Console.getOut().flush();
    Console.getOut().println(text);
    Console.getOut().flush();
  }

  /**
   * Every index is a parameter check, so the message always has three arguments and an
   * IllegalArgumentException is thrown; for example, 5 names parameter 'text' of method system.
   */
  private static void $$$reportNull$$$0(int i) {
    String msg;
    switch (i) {
      default:
      case 0:
      case 3:
      case 4:
        msg = "message";
        break;
      case 1:
      case 2:
        msg = "e";
        break;
      case 5:
        msg = "text";
        break;
    }

    int i1;
    switch (i) {
      default:
      case 0:
      case 1:
      case 2:
        i1 = 3;
        break;
      case 3:
        i1 = 3;
        break;
      case 4:
        i1 = 3;
        break;
      case 5:
        i1 = 3;
        break;
    }
    Object[] args = new Object[i1];
    args[0] = msg;
    args[1] = "com/jetbrains/launcher/log/ConsoleLogger";
    switch (i) {
      default:
      case 0:
      case 1:
      case 2:
        args[2] = "error";
        break;
      case 3:
        args[2] = "info";
        break;
      case 4:
        args[2] = "debug";
        break;
      case 5:
        args[2] = "system";
        break;
    }

    String format = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
    throw new IllegalArgumentException(format);
  }
}
