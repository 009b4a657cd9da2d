package com.jetbrains.bundle.api.internal.services;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

/**
 * ServiceLoader.load uses the thread context class loader. Only the first registered provider is
 * returned, and finding none throws IllegalStateException rather than returning null.
 */
public class ServicesInformationHelper {
    @NotNull
    public static ServicesInformationProvider getServicesInformationProvider() {
        ServiceLoader<ServicesInformationProvider> loader = ServiceLoader.load(ServicesInformationProvider.class);
        ServicesInformationProvider servicesInformationProvider =
                loader.iterator().hasNext() ? loader.iterator().next() : null;
        if (servicesInformationProvider == null) {
            throw new IllegalStateException("Implementation of [" + ServicesInformationProvider.class + "] is not found");
        }

        return servicesInformationProvider;
    }
}
