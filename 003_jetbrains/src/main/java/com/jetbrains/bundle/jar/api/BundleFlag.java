package com.jetbrains.bundle.jar.api;

/**
 * Command-line flags, each with the commands it applies to. BOTH makes a flag valid for configure
 * and run alike.
 */
public enum BundleFlag {
    DEBUG("--debug", Scope.BOTH),
    QUIET("--quiet", Scope.BOTH),
    LAUNCHER("--launcher", Scope.CONFIGURE),
    NO_BROWSER("--no-browser", Scope.RUN);

    public enum Scope { CONFIGURE, RUN, BOTH }

    private final Scope scope;
    private final String flag;

    BundleFlag(String flag, Scope scope) {
        this.scope = scope;
        this.flag = flag;
    }

    /**
     * Exact, case-sensitive match on the whole flag text including the dashes. Unknown text gives
     * null.
     */
    public static BundleFlag resolveFlag(String flag) {
        for (BundleFlag bundleFlag : BundleFlag.values()) {
            if (bundleFlag.flag.equals(flag)) {
                return bundleFlag;
            }
        }

        return null;
    }

    public Scope getScope() {
        return scope;
    }

    public String getFlag() {
        return flag;
    }

    public boolean isApplicableToConfigure() {
        return scope == Scope.CONFIGURE || scope == Scope.BOTH;
    }

    public boolean isApplicableToRun() {
        return scope == Scope.RUN || scope == Scope.BOTH;
    }
}
