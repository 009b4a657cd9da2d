/*
 * Launcher "configure" subcommand: it accepts only the OK exit code and cuts the default one-day
 * timeout to five minutes.
 */
package com.jetbrains.bundle.jar.bundle.command.impl;

import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.service.util.cmd.ExecutionContext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BundleConfigure extends BundleBaseCommand {
  /**
   * 5 * 60 * 1000 = 300,000 ms.
   */
  private static final int CONFIGURE_COMMAND_EXECUTION_TIME_MS = 5 * 60 * 1000;

  public BundleConfigure(@NotNull List<String> arguments) {
    super(arguments);
  }

  @Override
  protected List<Integer> getAllowedExitCodes() {
    return Collections.singletonList(LauncherExitCode.OK.getValue());
  }

  @Override
  protected List<String> getCommand() {
    return Collections.singletonList("configure");
  }

  @Override
  protected ExecutionContext getExecutionContext() {
    // Starts from the base context so that console logging of output and errors stays on; only the
    // timeout is replaced.
    ExecutionContext executionContext = super.getExecutionContext();
    executionContext.put(ExecutionContext.Param.executionTimeoutInMillis, CONFIGURE_COMMAND_EXECUTION_TIME_MS);
    return executionContext;
  }
}
