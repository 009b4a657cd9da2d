/*
 * Finds the running JVM's home directory, version and executables, and builds command lines for
 * the jstack and jmap tools. The paths come from the java.home system property, which each locator
 * joins with "bin" and a tool name that gets ".exe" on Windows. Version strings are parsed by the
 * nested Version class into a major and minor number, and compared against 1.8.
 */
package com.jetbrains.launcher.util;

import com.jetbrains.launcher.SystemInfo;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaUtil {
  public static final @NotNull String EXPLICIT_JAVA_ENV = "FJ_JAVA_EXEC";

  /**
   * Threshold for isJavaAtLeast18. Any major above 1, such as 9, 11 or 17, also passes, because
   * isAtLeast compares the major number first.
   */
  private static final @NotNull Version VERSION_1_8 = new Version(1, 8);

  public static @NotNull String getCurrentJavaHomePath() {
    String path = System.getProperty("java.home");
    return path;
  }

  public static @NotNull String getCurrentJavaVersion() {
    String version = System.getProperty("java.version");
    return version;
  }

  public static boolean isCurrentJavaAtLeast18() {
    return isJavaAtLeast18(getCurrentJavaVersion());
  }

  /**
   * For example, "1.8.0_292" parses to 1.8 and passes, while "1.7.0" fails. Text that parse cannot
   * read yields null and counts as false.
   */
  public static boolean isJavaAtLeast18(@NotNull String javaVersionStr) {
    Version version = Version.parse(javaVersionStr);
    return version != null && version.isAtLeast(VERSION_1_8);
  }

  public static @NotNull String getCurrentJavaExecutablePath() {
    return getCurrentJavaExecutablePath(false);
  }

  public static @NotNull String getCurrentJavaExecutablePath(boolean useJavaw) {
    return getJavaExecutable(getCurrentJavaHomePath(), useJavaw).getAbsolutePath();
  }

  public static @Nullable File findJStackTool() {
    return findJavaTool("jstack");
  }

  public static @Nullable File findJMapTool() {
    return findJavaTool("jmap");
  }

  /**
   * Returns the tool only if it exists as a regular file. Otherwise it returns null.
   */
  public static @Nullable File findJavaTool(@NotNull String toolName) {
    File home = new File(getCurrentJavaHomePath());
    File tool = getJavaTool(home, toolName);
    if (tool.isFile()) return tool;

    // a JRE nested inside a JDK keeps the tools in the parent's bin directory
    if (home.getName().equals("jre")) {
      home = home.getParentFile();
      if (home != null) {
        tool = getJavaTool(home, toolName);
        if (tool.isFile()) return tool;
      }
    }

    return null;
  }

  public static @NotNull File getJavaExecutable(@NotNull String javaHome, boolean useJavaw) {
    // The useJavaw flag takes effect only on Windows. Elsewhere it always resolves to plain
    // "java".
    return getJavaTool(new File(javaHome), useJavaw && SystemInfo.isWindows ? "javaw" : "java");
  }

  private static @NotNull File getJavaTool(@NotNull File javaHome, @NotNull String toolName) {
    return new File(new File(javaHome, "bin"), getSystemDependentToolName(toolName));
  }

  public static boolean isJavaExecutable(@NotNull File file) {
    // The file name must match exactly, so "javaw.exe" or a renamed binary is rejected before any
    // process is started. A run counts as valid only if "-version" exits with 0, and a launch
    // failure reported as IOException gives false.
    if (!file.getName().equals(getSystemDependentToolName("java"))) return false;

    try {
      return ProcessUtil.runSimpleCommand(file.getAbsolutePath(), "-version") == 0;
    } catch (IOException e) {
      return false;
    }
  }

  private static @NotNull String getSystemDependentToolName(@NotNull String toolName) {
    return SystemInfo.isWindows ? toolName + ".exe" : toolName;
  }

  public static @NotNull String[] getJStackToolCommandLine(@NotNull File jstack, int pid) {
    // The "-l" flag asks jstack to include lock information in the thread dump of the given
    // process.
    return new String[]{jstack.getAbsolutePath(), "-l", String.valueOf(pid)};
  }

  public static @NotNull String[] getJMapToolCommandLine(@NotNull File jmap, @NotNull File dumpFile, int pid) {
    // "format=b" requests a binary heap dump, written to the absolute path of dumpFile.
    return new String[]{jmap.getAbsolutePath(), "-dump:format=b,file=" + dumpFile.getAbsolutePath(), String.valueOf(pid)};
  }

  public static class Version {
    private final int myMajor;
    private final int myMinor;

    public Version(int major, int minor) {
      myMajor = major;
      myMinor = minor;
    }

    public boolean isAtLeast(@NotNull Version that) {
      // Compares the major number first, then the minor number. For example, 11.0 against 1.8 is
      // true on major alone, and 1.8 against 1.8 is true through the minor check.
      return myMajor > that.myMajor || myMajor == that.myMajor && myMinor >= that.myMinor;
    }

    public static @Nullable Version parse(@NotNull String versionText) {
      // Drops everything from the first '-', '_' or '+', and only the first two dot-separated
      // parts are read. For example, "17.0.2+8" becomes 17.0, and "9-ea" becomes "9" with minor 0.
      versionText = versionText.trim().split("[-_+]", 2)[0];
      String[] components = versionText.split("\\.");
      try {
        if (components.length == 1) {
          return new Version(Integer.parseInt(components[0]), 0);
        }
        else {
          return new Version(Integer.parseInt(components[0]), Integer.parseInt(components[1]));
        }
      }
      catch (NumberFormatException e) {
        return null;
      }
    }
  }
}
