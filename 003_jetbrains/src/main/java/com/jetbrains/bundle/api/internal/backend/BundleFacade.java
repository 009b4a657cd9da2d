package com.jetbrains.bundle.api.internal.backend;

/**
 * The bundle's back end, as offered to the parts loaded in the bundle process. The implementation
 * is registered in META-INF/services and found by BundleFacadeHelper.
 */
public interface BundleFacade {
}
