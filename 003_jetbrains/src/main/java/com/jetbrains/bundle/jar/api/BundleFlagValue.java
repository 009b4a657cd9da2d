package com.jetbrains.bundle.jar.api;

/**
 * Pairs a flag with whether it is on, e.g. NO_BROWSER derived from a legacy option.
 */
public class BundleFlagValue {
    private final BundleFlag bundleFlag;
    private final boolean isSet;

    public BundleFlagValue(BundleFlag bundleFlag, boolean isSet) {
        this.bundleFlag = bundleFlag;
        this.isSet = isSet;
    }

    public BundleFlag getBundleFlag() {
        return bundleFlag;
    }

    public boolean isSet() {
        return isSet;
    }
}
