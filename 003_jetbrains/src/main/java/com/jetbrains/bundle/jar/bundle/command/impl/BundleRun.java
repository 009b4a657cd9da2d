/*
 * Launcher "run" subcommand: it accepts only the OK exit code, replaces the timeout with 0, turns
 * off output collection, and reports that a stop shutdown hook is required.
 */
package com.jetbrains.bundle.jar.bundle.command.impl;

import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.service.util.cmd.ExecutionContext;

import java.util.Collections;
import java.util.List;

public class BundleRun extends BundleBaseCommand {
  public BundleRun(List<String> arguments) {
    super(arguments);
  }

  @Override
  protected List<Integer> getAllowedExitCodes() {
    return Collections.singletonList(LauncherExitCode.OK.getValue());
  }

  @Override
  protected List<String> getCommand() {
    return Collections.singletonList("run");
  }

  @Override
  protected ExecutionContext getExecutionContext() {
    ExecutionContext executionContext = super.getExecutionContext();
    // Overrides the one-day default; the base context's console logging stays on.
    executionContext.put(ExecutionContext.Param.executionTimeoutInMillis, 0);
    executionContext.put(ExecutionContext.Param.collectOutput, Boolean.FALSE);
    return executionContext;
  }

  /**
   * Among the BundleBaseCommand subclasses shown here, only this one returns true.
   */
  @Override
  public boolean isStopShutdownHookRequired() {
    return true;
  }
}
