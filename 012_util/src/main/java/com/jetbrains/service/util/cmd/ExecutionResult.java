/*
 * Immutable holder for a finished command's exit code and its collected stdout and stderr text.
 */
package com.jetbrains.service.util.cmd;

public class ExecutionResult{
  public final int exitCode;
  public final String myCommandOutput;
  public final String myCommandError;

  public ExecutionResult(int exitCode, String commandOutput, String commandError) {
    this.exitCode = exitCode;
    this.myCommandOutput = commandOutput;
    this.myCommandError = commandError;
  }
}
