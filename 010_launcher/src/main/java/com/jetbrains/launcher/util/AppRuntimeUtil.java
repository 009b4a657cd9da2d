package com.jetbrains.launcher.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the application process that the launcher starts.
 */
public class AppRuntimeUtil {
  /**
   * System property listing folders, relative to the app lib folder and separated by the path
   * separator, whose jars the launcher adds to the class path of the application process.
   */
  @NotNull
  public static final String EXTRA_LIB_DIRS_PROPERTY = "launcher.app.extra.lib.dirs";

  /**
   * E.g. {"/alpn/1.9/"} gives -Dlauncher.app.extra.lib.dirs=/alpn/1.9/
   */
  @NotNull
  public static String extraLibDirsToJvmOption(@NotNull String[] extraLibDirs) {
    return "-D" + EXTRA_LIB_DIRS_PROPERTY + "=" + StringUtil.join(Arrays.asList(extraLibDirs), File.pathSeparator);
  }

  /**
   * The folders named by every such option among the JVM options, resolved against the app lib
   * folder, in order.
   */
  @NotNull
  public static List<File> getExtraLibDirs(@NotNull List<String> jvmOptions, @NotNull File appLibFolder) {
    List<File> result = new ArrayList<File>();
    for (String jvmOption : jvmOptions) {
      CmdUtil.SystemProperty property = CmdUtil.parseSystemProperty(jvmOption);
      if (property == null || !EXTRA_LIB_DIRS_PROPERTY.equals(property.getName())) continue;
      for (String dir : property.getNotNullValue().split(File.pathSeparator)) {
        if (!StringUtil.isEmpty(dir)) {
          result.add(new File(appLibFolder, dir.trim()));
        }
      }
    }
    return result;
  }
}
