/*
 * Pairs the keystore cut down by KeyStoreContent.buildKeyStore with its store password, key alias
 * and key password. The getters pass through to the KeyStoreInfo and return its char arrays as
 * they are, not copies.
 */
package com.jetbrains.installer.model;

import java.security.KeyStore;

import org.jetbrains.annotations.NotNull;

public class KeyStoreHolder {
    @NotNull
    private final KeyStore keyStore;

    @NotNull
    private final KeyStoreContent.KeyStoreInfo keyStoreInfo;

    KeyStoreHolder(@NotNull KeyStore keyStore, @NotNull KeyStoreContent.KeyStoreInfo keyStoreInfo) {
        this.keyStore = keyStore;
        this.keyStoreInfo = keyStoreInfo;
    }

    @NotNull
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @NotNull
    public char[] getPassword() {
        return keyStoreInfo.getPassword();
    }

    @NotNull
    public String getKeyAlias() {
        return keyStoreInfo.getAlias();
    }

    @NotNull
    public char[] getKeyPassword() {
        return keyStoreInfo.getAliasPassword();
    }
}
