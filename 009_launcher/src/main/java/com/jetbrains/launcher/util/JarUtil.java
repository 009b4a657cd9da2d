package com.jetbrains.launcher.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JarUtil {
  /**
   * Jars directly inside the folder, sorted by name; empty when the folder is missing.
   */
  @NotNull
  public static File[] listJars(@NotNull File folder) {
    File[] jars = folder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".jar");
      }
    });
    if (jars == null) return new File[0];
    Arrays.sort(jars);
    return jars;
  }

  /**
   * First jar (by name) in the folder that holds the entry, or null.
   */
  @Nullable
  public static File findJarWithEntry(@NotNull File libFolder, @NotNull String entryName) throws IOException {
    for (File jar : listJars(libFolder)) {
      JarFile jarFile = new JarFile(jar);
      try {
        if (jarFile.getEntry(entryName) != null) return jar;
      }
      finally {
        jarFile.close();
      }
    }
    return null;
  }
}
