package com.jetbrains.bundle.jar.api.impl;

import com.jetbrains.bundle.jar.api.BundleFlagValue;
import com.jetbrains.bundle.jar.api.LegacyOption;
import com.jetbrains.bundle.jar.api.ProductSpecificJvmOptionToBundlePropertyMapping;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mapping with no entries. Every lookup returns null, so no legacy option, property or flag is
 * ever resolved.
 */
public class DummyJvmOptionToBundlePropertyMapping implements ProductSpecificJvmOptionToBundlePropertyMapping {
    @Override
    @Nullable
    public LegacyOption get(@NotNull String jvmOptionName) {
        return null;
    }

    @Override
    @Nullable
    public String resolveLegacyJvmOption(@NotNull String bundleProperty) {
        return null;
    }

    @Override
    @Nullable
    public BundleFlagValue resolveBundleFlagValue(@NotNull String jvmOptionName, String jvmOptionValue) {
        return null;
    }
}
