package com.jetbrains.bundle.jar.api.impl;

import com.jetbrains.bundle.jar.api.DatabaseHelper;
import com.jetbrains.bundle.jar.api.DatabaseHelperFactory;

import org.jetbrains.annotations.NotNull;

public class DatabaseHelperFactoryImpl implements DatabaseHelperFactory {
    @Override
    public DatabaseHelper createDatabaseHelper(@NotNull String productName) {
        // Names match ignoring case. Only youtrack and hub get Xodus checks; every other name gets
        // the defaults.
        return "youtrack".equalsIgnoreCase(productName) || "hub".equalsIgnoreCase(productName)
                ? new XodusDatabaseHelper()
                : new DefaultDatabaseHelper();
    }
}
