/*
 * Caches the key pair a subclass loads: the first getKey or getVersion loads it under the lock,
 * later calls only read the field, and forceUpdate reloads it every time it is called.
 */
package com.intellij.hub.auth.oauth2.provider.source;

import java.security.interfaces.DSAPublicKey;

/**
 * A key source that loads the key once ({@link #loadKey()}) and keeps it until
 * {@link #forceUpdate()} loads it again.
 */
public abstract class BaseDSAPublicKeySource implements DSAPublicKeySource {
  /**
   * Key and version sit in one object, so each get returns a matching pair; volatile lets the
   * unlocked read in get see a fully built pair.
   */
  private volatile KeyAndVersion current;

  protected abstract KeyAndVersion loadKey() throws KeyLoadException;

  private KeyAndVersion get() throws KeyLoadException {
    KeyAndVersion key = current;
    if (key == null) {
      synchronized (this) {
        key = current;
        if (key == null) {
          key = loadKey();
          current = key;
        }
      }
    }
    return key;
  }

  @Override
  public DSAPublicKey getKey() throws KeyLoadException {
    return get().getKey();
  }

  @Override
  public long getVersion() throws KeyLoadException {
    return get().getVersion();
  }

  @Override
  public synchronized boolean forceUpdate() throws KeyLoadException {
    KeyAndVersion previous = current;
    // If loadKey throws, current keeps the previous pair and the exception propagates.
    KeyAndVersion loaded = loadKey();
    current = loaded;
    // A first load, or versions 3 then 4, gives true; versions 3 then 3 give false.
    return previous == null || previous.getVersion() != loaded.getVersion();
  }
}
