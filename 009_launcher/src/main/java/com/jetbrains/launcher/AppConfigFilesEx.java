package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fixed files plus the configuration folder and the per-app files inside it.
 */
public interface AppConfigFilesEx extends AppFixedFilesEx {
  @NotNull
  File getAppConfFolder();

  /**
   * Configuration file named after the app file name, e.g. suffix ".jvmoptions" gives
   * conf/app.jvmoptions.
   */
  @NotNull
  File getAppConfigFile(@NotNull String fileNameSuffix);

  /**
   * The conf folder path as given, before resolution; null when the default is used.
   */
  @Nullable
  String getAppConfigRawPath();
}
