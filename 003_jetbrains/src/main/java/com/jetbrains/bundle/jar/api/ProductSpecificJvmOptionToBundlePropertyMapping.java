package com.jetbrains.bundle.jar.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-product translation between legacy JVM option names and bundle properties or flags. Null
 * means there is no mapping.
 */
public interface ProductSpecificJvmOptionToBundlePropertyMapping {
    @Nullable LegacyOption get(@NotNull String jvmOptionName);
    @Nullable String resolveLegacyJvmOption(@NotNull String bundleProperty);
    @Nullable BundleFlagValue resolveBundleFlagValue(@NotNull String jvmOptionName, String jvmOptionValue);
}
