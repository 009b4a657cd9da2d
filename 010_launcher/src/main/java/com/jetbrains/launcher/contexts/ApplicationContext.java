package com.jetbrains.launcher.contexts;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.LogLevel;

import org.jetbrains.annotations.NotNull;

/**
 * What every launcher call gives the application: its folders and its log settings.
 */
public interface ApplicationContext {
  /**
   * Folders of the application: its home (the service folder), conf, lib and logs folders.
   */
  @NotNull
  AppFiles getAppFiles();

  @NotNull
  LogSettings getLogSettings();

  interface LogSettings {
    @NotNull
    LogLevel getLogLevel();
  }
}
