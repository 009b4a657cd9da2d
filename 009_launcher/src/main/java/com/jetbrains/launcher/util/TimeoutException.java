package com.jetbrains.launcher.util;

import org.jetbrains.annotations.NotNull;

/**
 * A wait ran out of time before its condition held.
 */
public class TimeoutException extends Exception {
  public TimeoutException(@NotNull String message) {
    super(message);
  }
}
