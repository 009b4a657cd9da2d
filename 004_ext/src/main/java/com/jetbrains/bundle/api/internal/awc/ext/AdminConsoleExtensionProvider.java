/*
 * Looks up an AdminConsoleExtension implementation through Java's ServiceLoader and returns the
 * first one found, throwing IllegalStateException when none is registered.
 */
package com.jetbrains.bundle.api.internal.awc.ext;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public class AdminConsoleExtensionProvider {
    @NotNull
    public static AdminConsoleExtension getAdminConsoleExtension() {

        final ServiceLoader<AdminConsoleExtension> loader = ServiceLoader.load(AdminConsoleExtension.class);
        // Any further registered implementations are ignored; a null here triggers the exception
        // below, so callers never receive null.
        AdminConsoleExtension servicesInformationProvider = (loader.iterator().hasNext() ?
                loader.iterator().next() :
                (AdminConsoleExtension) null);
        if (servicesInformationProvider == null) {
            throw new IllegalStateException("Implementation of [" + AdminConsoleExtension.class + "] is not found");
        }

        return servicesInformationProvider;
    }
}
