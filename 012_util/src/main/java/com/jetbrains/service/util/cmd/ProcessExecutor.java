package com.jetbrains.service.util.cmd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Something CmdUtil can start and wait for: a script run as a child process, or a command run by
 * the embedded launcher.
 */
public interface ProcessExecutor {
  /**
   * The command line, for logging and messages.
   */
  List<String> getCommandLine();

  @NotNull
  Process start() throws IOException;

  Path getWorkDirectory();
}
