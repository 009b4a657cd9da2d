package com.jetbrains.launcher;

/**
 * Console verbosity of the launcher and the application: --debug gives DEBUG, --quiet gives ERROR.
 */
public enum LogLevel {
  ERROR,
  INFO,
  DEBUG;

  public boolean isInfoEnabled() {
    return this != ERROR;
  }

  public boolean isDebugEnabled() {
    return this == DEBUG;
  }
}
