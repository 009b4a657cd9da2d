package jetbrains.jetpass.auth.module.rest.client.api;

import jetbrains.jetpass.api.ssl.KeyStore;

/**
 * An outside system that checks a login and password (for example a directory server).
 */
public interface ExternalPasswordAuthModule extends ExternalAuthModule {

    String getChangePasswordUri();

    KeyStore getKeyStore();
}
