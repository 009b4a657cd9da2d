/*
 * Runs the launcher's "list jvm-options" subcommand with console echo of standard output turned
 * off, and turns the collected output into a list of options, one per non-blank line.
 */
package com.jetbrains.bundle.jar.bundle.command.impl;

import com.jetbrains.launcher.LauncherExitCode;
import com.jetbrains.service.util.cmd.ExecutionContext;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListJvmOptions extends BundleBaseCommand {
  public ListJvmOptions(List<String> arguments) {
    super(arguments);
  }

  @Override
  protected List<Integer> getAllowedExitCodes() {
    return Collections.singletonList(LauncherExitCode.OK.getValue());
  }

  @Override
  protected List<String> getCommand() {
    // Two words, so the full command line is "list", "jvm-options", then the constructor
    // arguments.
    return Arrays.asList("list", "jvm-options");
  }

  @Override
  protected ExecutionContext getExecutionContext() {
    ExecutionContext executionContext = super.getExecutionContext();
    executionContext.put(ExecutionContext.Param.logOutputToConsole, Boolean.FALSE);
    return executionContext;
  }


  /**
   * Splits myCommandOutput on the platform line separator and drops empty or whitespace-only
   * lines; kept lines are not trimmed. For example, on Unix "-Xmx1g\n\n -Dx=1" yields ["-Xmx1g", "
   * -Dx=1"].
   */
  public static List<String> parseJvmOptions(ExecutionResult result) {
    String[] lines = result.myCommandOutput.split(System.lineSeparator());
    List<String> options = new ArrayList<>();
    for (String line : lines) {
      if (line != null && !line.trim().isEmpty()) {
        options.add(line);
      }
    }
    return options;
  }
}
