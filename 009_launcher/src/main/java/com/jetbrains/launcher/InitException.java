package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;

/**
 * Failure to prepare the launcher or the application (folders, logging, configuration).
 */
public class InitException extends Exception {
  public InitException(@NotNull String message) {
    super(message);
  }

  public InitException(@NotNull String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
