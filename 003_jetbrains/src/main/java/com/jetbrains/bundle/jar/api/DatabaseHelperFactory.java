package com.jetbrains.bundle.jar.api;

import org.jetbrains.annotations.NotNull;

public interface DatabaseHelperFactory {
    /**
     * Picks the database checks that fit the product given by productName.
     */
    DatabaseHelper createDatabaseHelper(@NotNull String productName);
}
