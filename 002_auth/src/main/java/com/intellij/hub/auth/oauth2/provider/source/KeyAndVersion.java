/*
 * Holds a public DSA key with its version and parses the published "version.key" form: the text
 * before the first dot becomes the version, and the rest is decoded as an X.509 key. Every parse
 * failure becomes a KeyLoadException.
 */
package com.intellij.hub.auth.oauth2.provider.source;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * A public DSA key and its version, as the authorization server publishes them:
 * "version.base64(X.509 encoding of the key)".
 */
public final class KeyAndVersion {
  @NotNull
  private final DSAPublicKey key;
  private final long version;

  public KeyAndVersion(@NotNull DSAPublicKey key, long version) {
    this.key = key;
    this.version = version;
  }

  @NotNull
  public DSAPublicKey getKey() {
    return key;
  }

  public long getVersion() {
    return version;
  }

  public static KeyAndVersion parse(String published) throws KeyLoadException {
    String value = published.trim();
    int dot = value.indexOf('.');
    // dot <= 0 rejects both a missing dot and an empty version, such as ".abc".
    if (dot <= 0) {
      throw new KeyLoadException("Public key must be of the form version.key", null);
    }
    long version;
    try {
      // Long.parseLong accepts a leading sign, so "-1.abc" parses its version as -1.
      version = Long.parseLong(value.substring(0, dot));
    } catch (NumberFormatException e) {
      throw new KeyLoadException("Public key version is not a number", e);
    }
    try {
      // The part after the dot is standard Base64, not URL-safe Base64, unlike the token parts.
      PublicKey key = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(value.substring(dot + 1))));
      return new KeyAndVersion((DSAPublicKey) key, version);
    } catch (IllegalArgumentException | GeneralSecurityException | ClassCastException e) {
      throw new KeyLoadException("Public key can not be read", e);
    }
  }
}
