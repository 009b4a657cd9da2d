package com.jetbrains.bundle.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompressUtil {
  private static final String SCRIPT_EXTENSION = ".sh";

  /**
   * Unpacks a zip archive into a folder. Only the entries under zipTopDir are unpacked, with that
   * prefix cut off: with zipTopDir "app", entry "app/lib/x.jar" goes to destination/lib/x.jar, and
   * entries outside "app" are skipped. An entry whose destination path the filter does not accept
   * is skipped too. Existing files are overwritten.
   * <p>
   * Zip streams do not carry Unix permissions, so with makeScriptsExecutable the unpacked *.sh
   * files are made executable.
   *
   * @throws IOException when the archive is absent (null stream) or can't be read or written
   */
  public static void uncompressZip(@Nullable InputStream zipStream,
                                   @NotNull Path destination,
                                   @Nullable DirectoryStream.Filter<Path> filter,
                                   @Nullable Path zipTopDir,
                                   boolean makeScriptsExecutable) throws IOException {
    if (zipStream == null) {
      throw new IOException("Archive is not found");
    }
    try (ZipInputStream zip = new ZipInputStream(zipStream)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Path destEntryPath = getDestinationPath(entry.getName(), destination, zipTopDir);
        if (destEntryPath == null || filter != null && !filter.accept(destEntryPath)) {
          continue;
        }
        if (entry.isDirectory()) {
          Files.createDirectories(destEntryPath);
          continue;
        }
        Files.createDirectories(destEntryPath.getParent());
        Files.copy(zip, destEntryPath, StandardCopyOption.REPLACE_EXISTING);
        if (entry.getTime() != -1) {
          destEntryPath.toFile().setLastModified(entry.getTime());
        }
        if (makeScriptsExecutable && destEntryPath.getFileName().toString().endsWith(SCRIPT_EXTENSION)) {
          destEntryPath.toFile().setExecutable(true, false);
        }
      }
    }
  }

  /**
   * Null for an entry outside zipTopDir and for zipTopDir itself.
   */
  @Nullable
  private static Path getDestinationPath(@NotNull String entryName, @NotNull Path destination, @Nullable Path zipTopDir) {
    // Entry names always use '/', whatever the platform.
    Path entryPath = destination.getFileSystem().getPath(entryName.replace('\\', '/'));
    if (zipTopDir != null && !zipTopDir.toString().isEmpty()) {
      if (!entryPath.startsWith(zipTopDir) || entryPath.getNameCount() == zipTopDir.getNameCount()) {
        return null;
      }
      entryPath = zipTopDir.relativize(entryPath);
    }
    return destination.resolve(entryPath.toString());
  }
}
