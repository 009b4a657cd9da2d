/*
 * BundleCommand that starts no process: execute returns a fixed result built from 0 and two empty
 * strings, the command line is empty, and no stop shutdown hook is required.
 */
package com.jetbrains.bundle.jar.bundle.command.impl;

import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DummyCommand implements BundleCommand {
  @Override
  public ExecutionResult execute(@NotNull Path bundleHome) {
    return new ExecutionResult(0, "", "");
  }

  @Override
  public List<String> getCommandLine() {
    return Collections.emptyList();
  }

  @Override
  public boolean isStopShutdownHookRequired() {
    return false;
  }
}
