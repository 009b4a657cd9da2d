package com.jetbrains.launcher;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Prepares one run of the embedded launcher, like ProcessBuilder does for a process.
 */
public interface EmbeddedProcessBuilder {
  /**
   * Adds a variable to the environment the launcher sees (on top of this JVM's environment).
   */
  @NotNull
  EmbeddedProcessBuilder addEnvVariable(@NotNull String name, @NotNull String value);

  @NotNull
  EmbeddedProcessBuilder addEnvVariables(@NotNull Map<String, String> variables);

  /**
   * Starts the launcher command on a thread of its own and returns at once.
   */
  @NotNull
  EmbeddedProcess start() throws IOException;
}
