package com.jetbrains.bundle.api.internal.awc.ext;

/**
 * An extension of the bundle's administration console. The implementation is registered in
 * META-INF/services and found by AdminConsoleExtensionProvider.
 */
public interface AdminConsoleExtension {
}
