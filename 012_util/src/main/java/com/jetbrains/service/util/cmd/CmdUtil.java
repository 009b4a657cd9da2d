/*
 * Runs external scripts or commands as child processes under a time limit, captures their stdout
 * and stderr, and builds or locates the command lines to run. All executeCommandWithExitCode
 * overloads lead into the one taking a ProcessExecutor. That overload reads limits and logging
 * flags from an optional ExecutionContext, starts the process and drains both streams on their own
 * threads. It waits for exit on a separate thread bounded by the timeout, then gives the readers a
 * short grace period before building an ExecutionResult. getScriptName finds a platform script
 * file, constructCommandLine wraps a script in cmd /C on Windows, and CommandLine normalizes
 * separators and renders commands for logs.
 */
package com.jetbrains.service.util.cmd;

import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.StatusException;
import com.jetbrains.service.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdUtil {
  private static final String CMD_EXTENSION = ".cmd";
  private static final String BAT_EXTENSION = ".bat";
  private static final String SH_EXTENSION = ".sh";
  /**
   * 1000 * 60 * 5 = 300000 ms, the wait bound applied when the context gives no execution timeout.
   */
  private static final int DEFAULT_MAX_COMMAND_EXECUTION_TIME_MS = 1000 * 60 * 5; //5minutes
  /**
   * Grace time each stream reader gets, after the process exits, to finish draining output.
   */
  private static final int DEFAULT_WAIT_FOR_OUTPUT_MS = 200;
  private static final boolean DEFAULT_LOG_OUTPUT_TO_CONSOLE = true;

  private static final Logger LOG = LoggerFactory.getLogger(CmdUtil.class);

  /**
   * Produces a display string, not a shell-ready command: separators in cmd are normalized and
   * null arguments are dropped.
   */
  @NotNull
  public static String buildCommand(@NotNull String cmd,
                                    @NotNull Collection<String> commandArguments) {
    final CommandLine commandLine = new CommandLine(cmd);
    commandLine.addArguments(commandArguments.toArray(new String[commandArguments.size()]));
    return commandLine.toString();
  }

  @NotNull
  public static ExecutionResult executeCommandWithExitCode(
    @NotNull String scriptName,
    Path directory, @Nullable String cmdCaller,
    List<String> commandArguments,
    List<String> additionalArguments) {

    // A null context makes every setting fall back to its default: 5 minutes, 200 ms, stdout echo
    // on, stderr echo on, output collected.
    return executeCommandWithExitCode(scriptName,
                                      directory,
                                      cmdCaller,
                                      commandArguments,
                                      additionalArguments,
                                      (ExecutionContext) null);
  }

  @Deprecated
  @NotNull
  public static ExecutionResult executeCommandWithExitCode(
    @NotNull String scriptName,
    Path directory,
    @Nullable String cmdCaller,
    List<String> commandArguments,
    List<String> additionalArguments,
    int executionTimeout,
    int outputWaitTimeout,
    boolean logOutputToConsole) {
    // Only the three legacy values are stored, so logErrorToConsole and collectOutput are left
    // unset and default to true downstream.
    final ExecutionContext context = new ExecutionContext();
    context.put(ExecutionContext.Param.executionTimeoutInMillis, executionTimeout);
    context.put(ExecutionContext.Param.outputWaitTimeoutInMillis, outputWaitTimeout);
    context.put(ExecutionContext.Param.logOutputToConsole, logOutputToConsole);

    return executeCommandWithExitCode(scriptName, directory, cmdCaller, commandArguments, additionalArguments, context);
  }

  @NotNull
  public static ExecutionResult executeCommandWithExitCode(
    @NotNull String scriptName,
    Path directory,
    @Nullable String cmdCaller,
    List<String> commandArguments,
    @NotNull List<String> additionalArguments,
    ExecutionContext context) {
    final DefaultProcessExecutor processBuilder = new DefaultProcessExecutor(scriptName, directory, commandArguments, additionalArguments);
    return executeCommandWithExitCode(cmdCaller, context, processBuilder);
  }

  @NotNull
  public static ExecutionResult executeCommandWithExitCode(@Nullable String cmdCaller,
                                                           ExecutionContext context,
                                                           ProcessExecutor processExecutor) {
    // Each setting comes from the context when one is given, with the class default passed as the
    // fallback value.
    final int executionTimeout = context != null ? context.get(ExecutionContext.Param.executionTimeoutInMillis, DEFAULT_MAX_COMMAND_EXECUTION_TIME_MS) : DEFAULT_MAX_COMMAND_EXECUTION_TIME_MS;
    final int outputWaitTimeout = context != null ? context.get(ExecutionContext.Param.outputWaitTimeoutInMillis, DEFAULT_WAIT_FOR_OUTPUT_MS) : DEFAULT_WAIT_FOR_OUTPUT_MS;
    final boolean logOutputToConsole = context != null ? context.get(ExecutionContext.Param.logOutputToConsole, DEFAULT_LOG_OUTPUT_TO_CONSOLE) : DEFAULT_LOG_OUTPUT_TO_CONSOLE;
    // These two flags have no class constants and default to true both with no context and with
    // the key unset.
    final boolean logErrorToConsole = context == null || context.get(ExecutionContext.Param.logErrorToConsole, true);
    final boolean collectOutput = context == null || context.get(ExecutionContext.Param.collectOutput, true);
    // Computed once and reused in the debug logs and in every exception message below.
    final String commandLineStringRepresentation = commandToString(processExecutor.getCommandLine());
    LOG.debug("Executing " + commandLineStringRepresentation + " in directory [" + processExecutor.getWorkDirectory() + "]");
    Process p = null;
    try {
      p = processExecutor.start();
      // A cmdCaller of "build" gives the prefix "build: "; a null or blank caller gives no prefix.
      final String outputPrefix = cmdCaller != null && !cmdCaller.trim().isEmpty() ? cmdCaller + ": " : "";

      // Stderr is echoed with the prefix unless logErrorToConsole is off. Stdout is echoed only
      // when logOutputToConsole is set. Both are captured unless collectOutput is off.
      final LogStreamThread errLogger = new LogStreamThread(p.getErrorStream(), logErrorToConsole ? outputPrefix : null, collectOutput);
      // Thread names use cmdCaller as is, so a null caller yields "ErrLoggerFor:null".
      errLogger.setName("ErrLoggerFor:" + cmdCaller);
      errLogger.start();

      final LogStreamThread outLogger = new LogStreamThread(p.getInputStream(), logOutputToConsole ? outputPrefix : null, collectOutput);
      outLogger.setName("OutLoggerFor:" + cmdCaller);
      outLogger.start();

      // Closing the child's stdin right away means a child that reads input sees end of stream
      // instead of blocking until the timeout.
      final OutputStream in = p.getOutputStream();
      in.close();


      // Waiting runs on its own thread so that join(executionTimeout) can bound how long the
      // caller blocks.
      final WaitThread waitThread = new WaitThread(p);
      waitThread.setName("Wait:" + cmdCaller);

      waitThread.start();

      waitThread.join(executionTimeout);


      // After a timeout the process is destroyed and given another full timeout to exit, so the
      // worst case is about two timeouts (10 minutes with defaults). If it still lives, a
      // RuntimeException is thrown; otherwise a StatusException.
      if (waitThread.isAlive()) {
        p.destroy();
        waitThread.join(executionTimeout);
        if (waitThread.isAlive()) {
          throw new RuntimeException("Unable to kill process (in timeout state): " + commandLineStringRepresentation);
        }
        throw new StatusException("Timeout running process: " + commandLineStringRepresentation);
      }

      // Readers get up to outputWaitTimeout each (400 ms in total with defaults) to reach end of
      // stream before their interrupt flags are set.
      errLogger.join(outputWaitTimeout);
      outLogger.join(outputWaitTimeout);

      errLogger.setInterruptFlag();
      outLogger.setInterruptFlag();

      // These joins have no limit, so they wait until each reader thread has ended after seeing
      // its flag.
      errLogger.join();
      outLogger.join();

      // Checked in order (wait interruption, stderr reader, stdout reader); the first failure
      // throws and the captured output is discarded.
      if (waitThread.isInterruptedFlagSet()) {
        throw new StatusException("Wait Thread was interrupted: " + commandLineStringRepresentation);
      }
      if (errLogger.isFailed()) {
        throw new StatusException("Err Logger failed: " + commandLineStringRepresentation);
      }
      if (outLogger.isFailed()) {
        throw new StatusException("Out Input Thread failed: " + commandLineStringRepresentation);
      }
      // Stdout becomes the command output and stderr the command error.
      final ExecutionResult executionResult =
              new ExecutionResult(waitThread.getExitCode(), outLogger.getOutputString(), errLogger.getOutputString());

      // The error part is appended only when the error string is non-null.
      LOG.debug(String.format("Command [%s] exited with code %s and output: [%s]%s", commandLineStringRepresentation,
              executionResult.exitCode,
              executionResult.myCommandOutput,
              (executionResult.myCommandError != null ? ("," + System.lineSeparator() + "error: [" + executionResult.myCommandError + "]") : "")));
      return executionResult;
    } catch (IOException e) {
      // Covers failure to start the process or to close its stdin; the original exception is kept
      // as the cause.
      throw new StatusException("Error executing command " + commandLineStringRepresentation + ": " + e.getMessage(), e);
    } catch (InterruptedException e) {
      // p stays null if start() was interrupted before returning, so only a started process is
      // destroyed.
      if (p != null) {
        p.destroy();
      }
      throw new StatusException("Interrupted execution of " + commandLineStringRepresentation, e);
    }
  }

  @NotNull
  public static String commandToString(List<String> commandLine) {
    return "[" + ConfiguratorUtils.join(commandLine, ", ") + "]";
  }

  /**
   * On Windows the script runs as "cmd /C script", so the shell handles .cmd and .bat files.
   * Elsewhere the script path itself is the executable.
   */
  static CommandLine constructCommandLine(String scriptName) {
    CommandLine commandLine;
    if (SystemUtil.isWindows()) {
      commandLine = new CommandLine("cmd");
      commandLine.addArguments(new String[]{"/C", scriptName});
    } else {
      commandLine = new CommandLine(scriptName);
    }
    return commandLine;
  }

  @NotNull
  public static String getScriptName(Path workingDirectory, String basename) {
    if (SystemUtil.isWindows()){
      String patchedBaseName = basename.replace('/', File.separatorChar);
      String cmdName = patchedBaseName + CMD_EXTENSION;
      Path cmdScript = workingDirectory.resolve(cmdName);
      if (Files.isReadable(cmdScript)) {
        return cmdName;
      }
      String batName = patchedBaseName + BAT_EXTENSION;
      Path batScript = workingDirectory.resolve(batName);
      if (Files.isReadable(batScript)) {
        return batName;
      }
    } else {
      String shName = basename + SH_EXTENSION;
      Path shScript = workingDirectory.resolve(shName);
      if (Files.isReadable(shScript)) {
        return shName;
      }
    }

    throw new StatusException("Unable to find script " + basename + " under " + workingDirectory + " with standard extensions");
  }

  /**
   * Holds an executable and its ordered arguments; arguments can only be added, never removed.
   */
  public static class CommandLine {
    private final String executable;
    private Vector<String> arguments = new Vector<>();

    CommandLine(@NotNull String executable) {
      this.executable = cleanExecutable(executable);
    }

    /**
     * Blank executables are rejected. Both slash kinds become the platform separator, so
     * "tools\run" becomes "tools/run" on Unix.
     */
    private String cleanExecutable(@NotNull String executable) {
      if (executable.trim().length() == 0) {
        throw new IllegalArgumentException("Executable can not be empty");
      }
      return executable.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * A null array is ignored and null elements are skipped by addArgument; it returns this so
     * calls can be chained.
     */
    CommandLine addArguments(@Nullable String[] arguments) {
      if (arguments == null) return this;
      for (String argument : arguments) {
        addArgument(argument);
      }
      return this;
    }

    void addArgument(String argument) {
      if (argument == null) return;
      arguments.add(argument);
    }

    @NotNull
    String[] toStrings() {
      // The executable goes at index 0 and the arguments follow, so the array length is the
      // argument count plus one.
      final String[] result = new String[arguments.size() + 1];
      result[0] = executable;
      System.arraycopy(arguments.toArray(new String[arguments.size()]), 0, result, 1, result.length - 1);
      return result;
    }

    @Override
    public String toString() {
      return CmdUtil.commandToString(Arrays.asList(toStrings()));
    }
  }
}
