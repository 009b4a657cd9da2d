/*
 * Deletes a file tree when passed to Files.walkFileTree, leaving out excluded paths. Files are
 * deleted as they are visited, and an excluded directory is not entered. Each directory is removed
 * after its contents only if it is then empty, so the parents of excluded entries survive.
 */
package com.jetbrains.service.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteFileVisitor extends SimpleFileVisitor<Path> {
  private final Collection<Path> exclusions;

  public DeleteFileVisitor() {
    this(null);
  }

  public DeleteFileVisitor(@Nullable Collection<Path> exclusions) {
    this.exclusions = exclusions;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    // Exclusions match by Path equality, so they must be in the same form, absolute or relative,
    // as the paths the walk produces.
    if (exclusions == null || !exclusions.contains(file)) {
      Files.delete(file);
    }
    return super.visitFile(file, attrs);
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    if (exclusions != null && exclusions.contains(dir)) {
      return FileVisitResult.SKIP_SUBTREE;
    }
    return super.preVisitDirectory(dir, attrs);
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
    // An excluded directory never reaches this point, because its subtree was skipped.
    if (isEmptyDirectory(dir)) {
      Files.delete(dir);
    }
    return super.postVisitDirectory(dir, exc);
  }

  private static boolean isEmptyDirectory(@NotNull Path dir) throws IOException {
    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(dir)) {
      return !directoryStream.iterator().hasNext();
    }
  }
}
