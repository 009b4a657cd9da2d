package com.jetbrains.launcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exit codes of the launcher commands.
 */
public enum LauncherExitCode {
  OK(0),
  /**
   * The command failed.
   */
  ERROR(1),
  /**
   * Unknown command or bad arguments.
   */
  INVALID_ARGUMENTS(2),
  /**
   * The command does not fit the current state, e.g. stop while nothing runs, or run while it
   * already runs.
   */
  ILLEGAL_STATE(3),
  /**
   * The command was interrupted (same value as an embedded process that was destroyed).
   */
  INTERRUPTED(4),
  /**
   * The application process ended with an error.
   */
  APP_FAILED(5);

  private final int myValue;

  LauncherExitCode(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }

  @Nullable
  public static LauncherExitCode fromValue(int value) {
    for (LauncherExitCode code : values()) {
      if (code.myValue == value) return code;
    }
    return null;
  }

  @NotNull
  public static LauncherExitCode fromAppExitCode(int appExitCode) {
    return appExitCode == AppExitCode.OK.getValue() ? OK : APP_FAILED;
  }
}
