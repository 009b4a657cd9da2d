/*
 * CLI "stop" command. Before any process starts, prepare checks that a BundleEnvironment can be
 * built for the bundle home and that its build config file exists, and throws a RuntimeException
 * if not. When the check passes, it runs a single BundleStop with no arguments.
 */
package com.jetbrains.bundle.jar.cli.command.impl;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.jar.bundle.command.BundleCommand;
import com.jetbrains.bundle.jar.bundle.command.impl.BundleStop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class StopCommand extends JarBaseCommand {
  public StopCommand(@NotNull List<String> arguments, @NotNull Properties jarProperties) {
    super(jarProperties);
  }

  @Override
  protected void prepare(@NotNull Path bundleHome, @NotNull Path rootAppDataFolder) {
    super.prepare(bundleHome, rootAppDataFolder);
    BundleEnvironment bundleEnvironment;
    // Any exception from the BundleEnvironment constructor is treated the same as a missing build
    // config file.
    try {
      bundleEnvironment = new BundleEnvironment(bundleHome);
    } catch (Exception e) {
      bundleEnvironment = null;
    }
    if (bundleEnvironment == null || !Files.exists(bundleEnvironment.getBundleBuildConfig())) {
      throw new RuntimeException(String.format("Stop command doesn't found executable binaries in installation folder %s", bundleHome));
    }
  }

  @NotNull
  @Override
  protected List<? extends BundleCommand> getBundleCommands(@NotNull Path bundleHome) {
    return Collections.singletonList(new BundleStop(Collections.emptyList()));
  }
}
