/*
 * Launcher "stop" subcommand. It also counts the ILLEGAL_STATE exit code as success, so execute
 * returns that result instead of throwing, and it keeps the base one-day timeout and console
 * logging.
 */
package com.jetbrains.bundle.jar.bundle.command.impl;

import com.jetbrains.launcher.LauncherExitCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BundleStop extends BundleBaseCommand {
  public BundleStop(@NotNull List<String> arguments) {
    super(arguments);
  }

  @Override
  protected List<Integer> getAllowedExitCodes() {
    return Arrays.asList(LauncherExitCode.OK.getValue(), LauncherExitCode.ILLEGAL_STATE.getValue());
  }

  @Override
  protected List<String> getCommand() {
    return Collections.singletonList("stop");
  }
}
