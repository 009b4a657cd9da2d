package com.jetbrains.launcher.util.process;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the parts of a process's stdout and stderr as they are read.
 */
public interface ProcessOutputListener {
  void output(@NotNull ProcessOutputPart outputPart);

  void error(@NotNull ProcessOutputPart outputPart);
}
