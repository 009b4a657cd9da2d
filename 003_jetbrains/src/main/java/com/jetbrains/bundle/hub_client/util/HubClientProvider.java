/*
 * Opens HTTP or HTTPS connections with fixed timeouts and, for HTTPS, a TLS context built per
 * connection from the keystore given at construction. createSslContext pairs a key manager over
 * that keystore with a trust manager that first asks the JVM default trust store and falls back to
 * the keystore's certificates only when the default rejects the chain. trustManager supplies both
 * underlying managers.
 */
package com.jetbrains.bundle.hub_client.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

/**
 * Opens connections to a Hub. Over HTTPS the server is trusted when either the JVM's default trust
 * store or the bundle's additional keystore trusts it, and the additional keystore's key entries
 * (opened with the key-entries password) serve for client authentication.
 */
public class HubClientProvider {
  /**
   * Ten seconds, applied to connecting and, separately, to each blocking read.
   */
  private static final int TIMEOUT_MS = 10000;

  @NotNull
  private final KeyStore keyStore;
  @NotNull
  private final String keyEntriesPassword;

  /**
   * The keystore must already be loaded; otherwise creating the key manager fails and
   * openConnection reports it as an IOException.
   */
  public HubClientProvider(@NotNull KeyStore keyStore, @NotNull String keyEntriesPassword) {
    this.keyStore = keyStore;
    this.keyEntriesPassword = keyEntriesPassword;
  }

  @NotNull
  public HttpURLConnection openConnection(@NotNull URL url) throws IOException {
    // openConnection does not connect yet, so the timeouts and socket factory set below still take
    // effect; a non-HTTP URL fails the cast.
    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    if (connection instanceof HttpsURLConnection) {
      try {
        ((HttpsURLConnection) connection).setSSLSocketFactory(createSslContext().getSocketFactory());
      } catch (GeneralSecurityException e) {
        // Key and trust setup errors reach callers as IOException, the only checked exception this
        // method declares.
        throw new IOException("Cannot set up TLS for " + url + ": " + e.getMessage(), e);
      }
    }
    return connection;
  }

  @NotNull
  private SSLContext createSslContext() throws GeneralSecurityException {
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, keyEntriesPassword.toCharArray());

    // A null trust store makes the factory use the JVM's default trust store.
    final X509TrustManager defaultTrust = trustManager(null);
    final X509TrustManager additionalTrust = trustManager(keyStore);
    final X509TrustManager combined = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
          // When the default store rejects the chain, the keystore gets a second chance; if it
          // also rejects with a CertificateException, that second exception is what propagates.
          defaultTrust.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
          try {
            additionalTrust.checkClientTrusted(chain, authType);
          } catch (RuntimeException noAnchors) {
            // an empty additional keystore has no trust anchors at all
            throw e;
          }
        }
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
          defaultTrust.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
          try {
            additionalTrust.checkServerTrusted(chain, authType);
          } catch (RuntimeException noAnchors) {
            // an empty additional keystore has no trust anchors at all
            throw e;
          }
        }
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        // Both lists are joined, e.g. 140 default issuers and 2 from the keystore give an array of
        // 142.
        final X509Certificate[] a = defaultTrust.getAcceptedIssuers();
        final X509Certificate[] b = additionalTrust.getAcceptedIssuers();
        final X509Certificate[] all = new X509Certificate[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
      }
    };
    // The null SecureRandom lets the provider pick its default source.
    final SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), new TrustManager[]{combined}, null);
    return context;
  }

  @NotNull
  private static X509TrustManager trustManager(KeyStore trustStore) throws GeneralSecurityException {
    final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    // The first X509TrustManager the factory offers is used.
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager) {
        return (X509TrustManager) tm;
      }
    }
    throw new GeneralSecurityException("No X509 trust manager available");
  }
}
