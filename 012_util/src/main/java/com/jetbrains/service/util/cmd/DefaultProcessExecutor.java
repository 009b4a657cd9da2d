package com.jetbrains.service.util.cmd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a script as a child process in the given directory: the script (through "cmd /C" on
 * Windows), then the command arguments, then the additional arguments.
 */
public class DefaultProcessExecutor implements ProcessExecutor {
  @NotNull
  private final List<String> myCommandLine;
  @Nullable
  private final Path myWorkDirectory;

  public DefaultProcessExecutor(@NotNull String scriptName,
                                @Nullable Path directory,
                                @Nullable List<String> commandArguments,
                                @Nullable List<String> additionalArguments) {
    myWorkDirectory = directory;
    // A script named relative to the directory (e.g. "bin/app.sh") is run by its full path, so it
    // does not depend on how the platform resolves a relative executable.
    String script = scriptName;
    if (directory != null && Files.exists(directory.resolve(scriptName))) {
      script = directory.resolve(scriptName).toAbsolutePath().toString();
    }
    CmdUtil.CommandLine commandLine = CmdUtil.constructCommandLine(script);
    if (commandArguments != null) {
      commandLine.addArguments(commandArguments.toArray(new String[commandArguments.size()]));
    }
    if (additionalArguments != null) {
      commandLine.addArguments(additionalArguments.toArray(new String[additionalArguments.size()]));
    }
    myCommandLine = new ArrayList<>(Arrays.asList(commandLine.toStrings()));
  }

  @Override
  public List<String> getCommandLine() {
    return myCommandLine;
  }

  @NotNull
  @Override
  public Process start() throws IOException {
    ProcessBuilder processBuilder = new ProcessBuilder(myCommandLine);
    if (myWorkDirectory != null) {
      processBuilder.directory(myWorkDirectory.toFile());
    }
    return processBuilder.start();
  }

  @Override
  public Path getWorkDirectory() {
    return myWorkDirectory;
  }
}
