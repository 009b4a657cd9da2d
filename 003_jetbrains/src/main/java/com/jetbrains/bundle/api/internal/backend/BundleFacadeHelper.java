package com.jetbrains.bundle.api.internal.backend;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Looks up the first BundleFacade through ServiceLoader and fails fast with IllegalStateException
 * when none is registered.
 */
public class BundleFacadeHelper {
    @NotNull
    public static BundleFacade getBundleFacade() {
        ServiceLoader<BundleFacade> loader = ServiceLoader.load(BundleFacade.class);
        BundleFacade bundleFacade = loader.iterator().hasNext() ? loader.iterator().next() : null;
        if (bundleFacade == null) {
            throw new IllegalStateException("Implementation of [" + BundleFacade.class + "] is not found");
        }

        return bundleFacade;
    }
}
