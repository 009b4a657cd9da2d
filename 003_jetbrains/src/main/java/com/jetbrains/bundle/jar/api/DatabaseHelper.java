package com.jetbrains.bundle.jar.api;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Per-product checks for whether a directory holds a database and whether it is locked.
 */
public interface DatabaseHelper {
    boolean containsDatabase(@NotNull Path location);
    boolean isDatabaseLocked(@NotNull Path dbLocation);
}
