/*
 * Combines several X509TrustManager instances into one that accepts a certificate chain as soon as
 * any delegate accepts it, trying them in list order. Both check methods record the chain they
 * received, and callers can read it back or clear it afterwards. getAcceptedIssuers merges the
 * issuers of all delegates.
 */
package com.jetbrains.service.util.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;

public class CompositeX509TrustManager implements X509TrustManager {

  private final List<X509TrustManager> trustManagers;
  /**
   * Set by every client or server check, whether it passes or fails; reading it gives the chain
   * from the most recent call of either method.
   */
  private X509Certificate[] lastCheckedChain;

  public CompositeX509TrustManager(@NotNull X509TrustManager[] trustManagers) {
    this.trustManagers = new ArrayList<X509TrustManager>(trustManagers.length);
    this.trustManagers.addAll(Arrays.asList(trustManagers));
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    lastCheckedChain = chain;

    for (X509TrustManager trustManager : trustManagers) {
      try {
        trustManager.checkClientTrusted(chain, authType);
        return;
      } catch (CertificateException e) {
        // With a single delegate, its own exception is rethrown so the original cause is kept.
        // With several delegates, a rejection only moves on to the next one.
        if (trustManagers.size() == 1) {
          throw e;
        }
      }
    }

    // Reached when every delegate rejected the chain, or when the list is empty.
    throw new CertificateException("Cannot build trusted certificates chain");
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    lastCheckedChain = chain;

    for (X509TrustManager trustManager : trustManagers) {
      try {
        trustManager.checkServerTrusted(chain, authType);
        return;
      } catch (CertificateException e) {
        if (trustManagers.size() == 1) {
          throw e;
        }
      }
    }

    throw new CertificateException("Cannot build trusted certificates chain");
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
    for (X509TrustManager trustManager : trustManagers) {
      certificates.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
    }
    return certificates.isEmpty() ? null : certificates.toArray(new X509Certificate[certificates.size()]);
  }

  public X509Certificate[] getLastCheckedChain() {
    return lastCheckedChain;
  }

  public void resetLastCheckedChain() {
    lastCheckedChain = null;
  }

  public List<X509TrustManager> getTrustManagers() {
    return Collections.unmodifiableList(trustManagers);
  }
}
