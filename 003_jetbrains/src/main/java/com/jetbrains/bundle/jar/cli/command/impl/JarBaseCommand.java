/*
 * Template for CLI commands built from launcher subcommands. The final execute calls the prepare
 * hook first, which does nothing by default. It then runs each command from getBundleCommands in
 * list order and returns the last result. An empty list returns null, and an exception from any
 * command stops the ones after it.
 */
package com.jetbrains.bundle.jar.cli.command.impl;

import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.bundle.jar.cli.command.JarCommand;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public abstract class JarBaseCommand implements JarCommand {
  /**
   * Package-private, so subclasses in this package read it directly.
   */
  @NotNull
  Properties myJarProperties;

  JarBaseCommand(@NotNull Properties jarProperties) {
    myJarProperties = jarProperties;
  }


  @NotNull
  protected abstract List<? extends BundleCommand> getBundleCommands(@NotNull Path bundleHome);

  protected void prepare(@NotNull Path bundleHome, @NotNull Path rootAppDataFolder) {
  }

  @Override
  public final ExecutionResult execute(@NotNull Path bundleHome, @NotNull Path rootAppDataFolder) {
    prepare(bundleHome, rootAppDataFolder);
    ExecutionResult result = null;
    for (BundleCommand bundleCommand : getBundleCommands(bundleHome)) {
      result = bundleCommand.execute(bundleHome);
    }
    return result;
  }
}
