package com.jetbrains.launcher;

/**
 * Exit codes of the application process.
 */
public enum AppExitCode {
  OK(0),
  /**
   * Failed to configure or start.
   */
  START_FAILED(1),
  /**
   * Stopped after a failure while running or stopping.
   */
  ERROR(2);

  private final int myValue;

  AppExitCode(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }
}
