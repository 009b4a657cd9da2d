/*
 * Checked startup failure, carrying a message and optionally the underlying cause.
 */
package com.jetbrains.launcher.exceptions;

import org.jetbrains.annotations.NotNull;

public class StartupException extends Exception {
  public StartupException(String message) {
    super(message);
  }

  public StartupException(String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
