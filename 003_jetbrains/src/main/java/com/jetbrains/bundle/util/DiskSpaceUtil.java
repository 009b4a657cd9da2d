package com.jetbrains.bundle.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Free space checks, in binary megabytes (1 MB = 1024 * 1024 bytes).
 */
public class DiskSpaceUtil {
  private static final long BYTES_IN_MEGABYTE = 1024L * 1024L;

  public static long megabytesToBytes(long megabytes) {
    return megabytes * BYTES_IN_MEGABYTE;
  }

  /**
   * Rounds up, so a need of 1 byte reads as 1 MB.
   */
  public static long bytesToMegabytes(long bytes) {
    return (bytes + BYTES_IN_MEGABYTE - 1) / BYTES_IN_MEGABYTE;
  }

  /**
   * The space this JVM may use on the partition holding the path. The path need not exist yet: the
   * nearest existing parent decides the partition.
   */
  public static long getAvailableSpace(@NotNull Path path) throws IOException {
    Path existing = path.toAbsolutePath();
    while (existing != null && !Files.exists(existing)) {
      existing = existing.getParent();
    }
    if (existing == null) {
      throw new IOException("No existing parent folder for " + path);
    }
    return Files.getFileStore(existing).getUsableSpace();
  }
}
