package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.NamedItem;

/**
 * A named store of certificates.
 */
public interface KeyStore extends NamedItem {
}
