/*
 * Lazily creates and caches one BundleCommandExecutorFactory per bundle home path, choosing a
 * simple or embedded-launcher factory from a JVM system property.
 */
package com.jetbrains.bundle.jar.bundle.command.executor;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AbstractBundleCommandExecutorFactory {
    /**
     * Read with Boolean.getBoolean, so only the value "true" (any case) disables the embedded
     * launcher.
     */
    public static final String DISABLE_EMBEDDED_LAUNCHER_JVM_OPTION = "jetbrains.bundle.disable.embedded.launcher.in.jar";

    //bundle home -> instance
    private static final Map<Path, BundleCommandExecutorFactory> theInstances = new HashMap<Path, BundleCommandExecutorFactory>();

    public static BundleCommandExecutorFactory get(Path bundleHome) {
        BundleCommandExecutorFactory bundleCommandExecutorFactory;

        // Lookup and insert happen under one lock, so concurrent callers for the same path share
        // one instance.
        synchronized (theInstances) {
            bundleCommandExecutorFactory = theInstances.get(bundleHome);
            if (bundleCommandExecutorFactory == null) {
                bundleCommandExecutorFactory = createInstance(bundleHome);
                theInstances.put(bundleHome, bundleCommandExecutorFactory);
            }
        }

        return bundleCommandExecutorFactory;
    }

    private static BundleCommandExecutorFactory createInstance(Path bundleHome) {
        // Read only on a path's first request, so later property changes leave cached factories
        // unchanged.
        return Boolean.getBoolean(DISABLE_EMBEDDED_LAUNCHER_JVM_OPTION) ? new SimpleBundleCommandExecutorFactory() : new EmbeddedLauncherBundleCommandExecutorFactory(bundleHome);
    }
}
