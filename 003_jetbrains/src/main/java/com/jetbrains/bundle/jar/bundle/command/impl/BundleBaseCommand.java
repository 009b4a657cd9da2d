/*
 * Runs one subcommand of a bundle launcher as an external process. Subclasses supply the
 * subcommand words and the exit codes that count as success, and the arguments given at
 * construction are appended after those words. execute asks the executor factory for a process
 * executor for the bundle home, runs it with the context from getExecutionContext, and throws when
 * the exit code is not allowed. Subclasses override getExecutionContext to change the timeout,
 * logging or output collection, always starting from the defaults built here.
 */
package com.jetbrains.bundle.jar.bundle.command.impl;

import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.bundle.jar.bundle.command.executor.AbstractBundleCommandExecutorFactory;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecuteServiceCommandException;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;
import com.jetbrains.service.util.cmd.ProcessExecutor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BundleBaseCommand implements BundleCommand {
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int.
   */
  private static final int DEFAULT_COMMAND_EXECUTION_TIMEOUT = 24 * 60 * 60 * 1000;
  private static final int DEFAULT_LIST_JVM_OPTIONS_SERVICE_TIMEOUT = 5000;

  /**
   * Kept as given and appended after the subcommand words by getCommandLine.
   */
  private List<String> myArguments;

  BundleBaseCommand(List<String> arguments) {
    myArguments = arguments;
  }

  /**
   * A new context is built on each call, so an override can change its copy without affecting
   * other commands.
   */
  protected ExecutionContext getExecutionContext() {
    ExecutionContext executionContext = new ExecutionContext();
    executionContext.put(ExecutionContext.Param.executionTimeoutInMillis, DEFAULT_COMMAND_EXECUTION_TIMEOUT);
    executionContext.put(ExecutionContext.Param.logOutputToConsole, Boolean.TRUE);
    executionContext.put(ExecutionContext.Param.logErrorToConsole, Boolean.TRUE);
    return executionContext;
  }

  protected abstract List<Integer> getAllowedExitCodes();

  protected abstract List<String> getCommand();

  @Override
  public List<String> getCommandLine() {
    // Subcommand words come first, then the stored arguments; for example, BundleConfigure built
    // with ["-Dx=1"] yields ["configure", "-Dx=1"].
    List<String> commandLine = new ArrayList<>();
    commandLine.addAll(getCommand());
    commandLine.addAll(myArguments);
    return commandLine;
  }

  @Override
  public boolean isStopShutdownHookRequired() {
    return false;
  }

  @Override
  public ExecutionResult execute(@NotNull Path bundleHome) {
    // The executor is created for this command and this bundle home, so the command's own
    // overrides shape the process it starts.
    ProcessExecutor processExecutor = AbstractBundleCommandExecutorFactory.get(bundleHome).create(bundleHome, this);
    ExecutionResult result = CmdUtil.executeCommandWithExitCode(null, getExecutionContext(), processExecutor);
    // For example, BundleStop allows both OK and ILLEGAL_STATE, so either exit code returns
    // normally. The exception message names only the subcommand words, not the arguments, and it
    // carries the full result.
    if (!getAllowedExitCodes().contains(result.exitCode)) {
      throw new ExecuteServiceCommandException("Not allowed exit code " + result.exitCode + " from process: " + ConfiguratorUtils.join(getCommand(), " "), result);
    }
    return result;
  }
}
