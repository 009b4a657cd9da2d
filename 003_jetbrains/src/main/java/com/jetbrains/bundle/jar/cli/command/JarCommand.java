/*
 * Entry point that every CLI command implements: it runs against a bundle home and an app-data
 * folder and returns an execution result.
 */
package com.jetbrains.bundle.jar.cli.command;

import com.jetbrains.service.util.cmd.ExecutionResult;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface JarCommand {
  ExecutionResult execute(@NotNull Path bundleHome, Path rootAppDataFolder);
}
