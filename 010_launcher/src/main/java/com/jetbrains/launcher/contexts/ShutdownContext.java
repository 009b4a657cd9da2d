package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppExitCode;

import org.jetbrains.annotations.NotNull;

public interface ShutdownContext extends ApplicationContext {
  /**
   * True for a graceful stop (stop command, exit flag), false when the process is being killed
   * or the stop must not wait.
   */
  boolean isSoft();

  /**
   * The exit code the launcher expects unless the application knows better.
   */
  @NotNull
  AppExitCode getSuggestedExitCode();
}
