package com.jetbrains.launcher;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Files of an unpacked application that do not depend on the configuration: the app home, the
 * launcher folders inside it and the names taken from launcher/conf/app.names.
 */
public interface AppFixedFiles {
  @NotNull
  File getAppHome();

  /**
   * Base name of the per-app files (scripts, conf/&lt;name&gt;.jvmoptions, pid and flag files).
   */
  @NotNull
  String getAppFileName();

  @NotNull
  File resolvePath(@Nullable String path, @NotNull String defaultPath);

  @NotNull
  File resolvePath(@NotNull File baseDir, @Nullable String path, @NotNull String defaultPath);
}
