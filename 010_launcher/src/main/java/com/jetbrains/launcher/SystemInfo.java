package com.jetbrains.launcher;

import java.util.Locale;

/**
 * Facts about the operating system the launcher runs on.
 */
public class SystemInfo {
  private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

  public static final boolean isWindows = OS_NAME.startsWith("windows");
  public static final boolean isMac = OS_NAME.startsWith("mac");
}
