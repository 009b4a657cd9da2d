package jetbrains.youtrack.core.ssl;

import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;

/**
 * Makes the SSL contexts of outgoing connections (bean "sslContextFactory"): the stored trusted
 * certificates plus the JVM's, and, when a key entry is given, that client key.
 */
public class SSLContextFactory {

  /**
   * A TLS context presenting the key of the given storage entry; null presents none.
   */
  public SSLContext createContext(Entity storageEntry) {
    return SSLContextFactoryKt.createSSLContext(storageEntry == null ? null : new XdStorageEntry(storageEntry));
  }
}
