package com.jetbrains.installer.model;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for the directory paths shown in the wizard.
 */
public class PathInfo {
  private PathInfo() {
  }

  /**
   * Appends the platform's separator unless the path already ends with "/" or the separator; null
   * and "" are returned as they are. "/var/data" gives "/var/data/" on Unix.
   */
  @Nullable
  public static String ensureEndsAsDir(@Nullable String path) {
    if (path == null || path.isEmpty() || path.endsWith("/") || path.endsWith(File.separator)) {
      return path;
    }
    return path + File.separator;
  }
}
