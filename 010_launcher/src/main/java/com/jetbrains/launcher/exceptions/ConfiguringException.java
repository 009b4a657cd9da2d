/*
 * Checked configure failure; ServiceContext throws it when properties are requested outside
 * configure.
 */
package com.jetbrains.launcher.exceptions;

import org.jetbrains.annotations.NotNull;

public class ConfiguringException extends Exception {
  public ConfiguringException(@NotNull String message) {
    super(message);
  }

  public ConfiguringException(@NotNull String message, @NotNull Throwable cause) {
    super(message, cause);
  }
}
