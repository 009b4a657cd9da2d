package com.intellij.hub.auth.oauth2.provider.source;

import java.security.interfaces.DSAPublicKey;

/**
 * Where a resource server gets the public DSA key that access tokens are signed with, and its
 * version. A token signed with another version makes the verifier call {@link #forceUpdate()}
 * once and look again.
 */
public interface DSAPublicKeySource {

  DSAPublicKey getKey() throws KeyLoadException;

  long getVersion() throws KeyLoadException;

  /**
   * Makes the next {@link #getKey()} and {@link #getVersion()} give the current key of the
   * authorization server. True if they may now give another key than before.
   */
  boolean forceUpdate() throws KeyLoadException;
}
