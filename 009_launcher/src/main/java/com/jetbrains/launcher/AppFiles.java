package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * All the folders an application works with.
 */
public interface AppFiles extends AppFixedFiles {
  @NotNull
  File getAppConfFolder();

  @NotNull
  File getAppLibFolder();

  @NotNull
  File getAppLogsFolder();

  /**
   * Folder of the launcher log and of the runtime files (pid, lock and flag files).
   */
  @NotNull
  File getLauncherLogsFolder();
}
