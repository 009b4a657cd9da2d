package com.jetbrains.bundle.jar.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An old JVM option name and the bundle property its value maps to, if any.
 */
public interface LegacyOption {
    @NotNull String getName();

    @Nullable BundlePropertyDescriptor getBundlePropertyDescriptor();

    @NotNull String convertValue(@NotNull String legacyValue);

    boolean shouldBePropagatedWithLegacyName();
}
