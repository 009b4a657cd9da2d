/*
 * Each method is declared non-null, so callers get a name or File without null checks; only
 * getMovingSafePath takes arguments, a base folder and a file, and returns a String.
 */
package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Fixed files together with the launcher's own folders and executables.
 */
public interface AppFixedFilesEx extends AppFixedFiles {
  @NotNull
  String getMovingSafePath(@NotNull File baseDir, @NotNull File file);

  @NotNull
  File getAppScriptFile();

  @NotNull
  String getJetServiceExecutableName();

  @NotNull
  File getJetServiceExecutable();

  @NotNull
  File getMacDaemonScriptFile();

  @NotNull
  File getLauncherLibFolder();

  @NotNull
  File getLauncherPluginsFolder();

  @NotNull
  File getAppWrapperLibFolder();
}
