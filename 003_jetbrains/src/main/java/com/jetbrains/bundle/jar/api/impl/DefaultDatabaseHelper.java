package com.jetbrains.bundle.jar.api.impl;

import com.jetbrains.bundle.jar.api.DatabaseHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class DefaultDatabaseHelper implements DatabaseHelper {
    @Override
    public boolean containsDatabase(@NotNull Path location) {
        // Any non-empty directory counts as a database. A missing path, a plain file or an
        // unreadable directory gives false.
        if (Files.isDirectory(location)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(location)) {
                return stream.iterator().hasNext();
            } catch (IOException ignored) {
            }
        }

        return false;
    }

    @Override
    public boolean isDatabaseLocked(@NotNull Path dbLocation) {
        // No lock detection here, so this always reports unlocked.
        return false;
    }
}
