package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface AppFilesEx extends AppFiles, AppConfigFilesEx {
  @NotNull
  File getBaseFolder();

  /**
   * The same settings resolved against the base folder instead of the app home.
   */
  @NotNull
  AppFilesEx getBaseFiles();
}
