package com.jetbrains.bundle.api.internal.services;

/**
 * Information about the services of the bundle. The implementation is registered in
 * META-INF/services and found by ServicesInformationHelper.
 */
public interface ServicesInformationProvider {
}
