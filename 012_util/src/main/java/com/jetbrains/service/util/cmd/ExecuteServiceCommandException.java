package com.jetbrains.service.util.cmd;

import com.jetbrains.service.util.StatusException;

import org.jetbrains.annotations.NotNull;

/**
 * A bundle or service command ended with an exit code its caller does not accept. The result keeps
 * the exit code and the captured output.
 */
public class ExecuteServiceCommandException extends StatusException {
  @NotNull
  private final ExecutionResult myExecutionResult;

  public ExecuteServiceCommandException(String message, @NotNull ExecutionResult executionResult) {
    super(message);
    myExecutionResult = executionResult;
  }

  @NotNull
  public ExecutionResult getExecutionResult() {
    return myExecutionResult;
  }
}
