/*
 * Holds the pair of print streams that launcher console output goes to, kept per ProcessContext
 * rather than in a static field. Each accessor looks up the current context's Console under
 * CONSOLE_KEY and falls back to a pair built on System.out and System.err when nothing is stored.
 * set swaps in a new immutable pair, and null arguments or results are reported through
 * $$$reportNull$$$0.
 */
package com.jetbrains.launcher.log;

import com.jetbrains.launcher.ProcessContext;

import java.io.PrintStream;

import org.jetbrains.annotations.NotNull;

public class Console {
  /**
   * Context key whose default wraps the standard streams, so output works before set is ever
   * called.
   */
  @NotNull
  private static final ProcessContext.Key<Console> CONSOLE_KEY = new ProcessContext.Key<Console>() {
    @NotNull
    @Override
    public Console createDefaultValue() {
      Console console = new Console(System.out, System.err);
      if (console == null) $$$reportNull$$$0(0);
      return console;
    }

    private void $$$reportNull$$$0(int i) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/launcher/log/Console$1", "createDefaultValue"));
    }
  };

  @NotNull
  private final PrintStream myOut;
  @NotNull
  private final PrintStream myErr;

  private Console(@NotNull PrintStream out, @NotNull PrintStream err) {
    if (out == null) $$$reportNull$$$0(0);
    if (err == null) $$$reportNull$$$0(1);

    myOut = out;
    myErr = err;
  }

  /**
   * Looks the Console up again on every call, so after a set all later getOut and getErr calls see
   * the new streams.
   */
  @NotNull
  private static Console getConsole() {
    Console orCreateValue = ProcessContext.get().getOrCreateValue(CONSOLE_KEY);
    if (orCreateValue == null) $$$reportNull$$$0(2);
    return orCreateValue;
  }

  @NotNull
  public static PrintStream getOut() {
    PrintStream myOut = getConsole().myOut;
    if (myOut == null) $$$reportNull$$$0(3);
    return myOut;
  }

  @NotNull
  public static PrintStream getErr() {
    PrintStream myErr = getConsole().myErr;
    if (myErr == null) $$$reportNull$$$0(4);
    return myErr;
  }

  public static void flush() {
    getOut().flush();
    getErr().flush();
  }

  /**
   * Stores a new Console instead of changing fields, because myOut and myErr are final; streams
   * that callers took earlier from getOut or getErr are not affected.
   */
  public static void set(@NotNull PrintStream out, @NotNull PrintStream err) {
    if (out == null) $$$reportNull$$$0(5);
    if (err == null) $$$reportNull$$$0(6);

    ProcessContext.get().setValue(CONSOLE_KEY, new Console(out, err));
  }

  private static void $$$reportNull$$$0(int i) {
    String format;
    switch (i) {
      case 2:
      case 3:
      case 4:
        format = "@NotNull method %s.%s must not return null";
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
        break;
    }

    int i1;
    switch (i) {
      case 2:
      case 3:
      case 4:
        i1 = 2;
        break;
      default:
        i1 = 3;
        break;
    }
    Object[] args = new Object[i1];
    switch (i) {
      case 1:
      case 6:
        args[0] = "err";
        break;
      case 2:
      case 3:
      case 4:
        args[0] = "com/jetbrains/launcher/log/Console";
        break;
      default:
        args[0] = "out";
        break;
    }
    switch (i) {
      case 2:
        args[1] = "getConsole";
        break;
      case 3:
        args[1] = "getOut";
        break;
      case 4:
        args[1] = "getErr";
        break;
      default:
        args[1] = "com/jetbrains/launcher/log/Console";
        break;
    }
    switch (i) {
      case 2:
      case 3:
      case 4:
        break;
      case 5:
      case 6:
        args[2] = "set";
        break;
      default:
        args[2] = "<init>";
        break;
    }

    String format2 = String.format(format, args);
    throw (i != 2 && i != 3 && i != 4) ?
        new IllegalArgumentException(format2) :
        new IllegalStateException(format2);
  }
}
