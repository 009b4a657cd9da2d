/*
 * Parses the CLI arguments once and derives both steps from that result. A ConfigureCommand is
 * built from the parsed arguments with the flag set to true, and a BundleRun is built from
 * collectRunArguments. execute runs configure first and discards its result, then runs the bundle
 * and returns the run result. If the configure step throws, the run is never started.
 */
package com.jetbrains.bundle.jar.cli.command.impl;

import com.jetbrains.bundle.jar.bundle.command.impl.BundleRun;
import com.jetbrains.bundle.jar.cli.command.JarCommand;
import com.jetbrains.bundle.jar.jvmoption.JvmOptionsLoader;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ConfigureAndRunCommand implements JarCommand {
  @NotNull private final ConfigureCommand myConfigureCommand;
  @NotNull private final BundleRun myRunCommand;

  public ConfigureAndRunCommand(@NotNull List<String> argumentsFromCli, @NotNull JvmOptionsLoader jvmOptionsLoader, @NotNull Properties jarProperties) {
    ConfigurePropertiesParser configurePropertiesParser = new ConfigurePropertiesParser(argumentsFromCli, jvmOptionsLoader, jarProperties);
    ConfigurePropertiesParser.ParsedArguments parsedArguments = configurePropertiesParser.getParsedArguments();
    myConfigureCommand = new ConfigureCommand(parsedArguments, true, jarProperties);
    myRunCommand = new BundleRun(parsedArguments.collectRunArguments());
  }

  @Override
  public ExecutionResult execute(@NotNull Path bundleHome, Path rootAppDataFolder) {
    myConfigureCommand.execute(bundleHome, rootAppDataFolder);
    return myRunCommand.execute(bundleHome);
  }
}
