package com.jetbrains.bundle.util.tls;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a JKS keystore holding one key entry from a PEM private key, its certificate and an
 * optional certificate chain.
 */
public class KeyStoreGenerator {
  private KeyStoreGenerator() {
  }

  /**
   * The same password protects the store and the key entry. The store is also written to
   * outputKeyStorePath when that path's parent directory exists; a bare file name (no parent), as
   * used to only validate an upload, writes nothing.
   */
  @NotNull
  public static KeyStore generate(@NotNull Path outputKeyStorePath,
                                  @NotNull String keyStorePassword,
                                  @NotNull String keyAlias,
                                  @NotNull byte[] privateKey,
                                  @Nullable String privateKeyPassphrase,
                                  @NotNull byte[] certificate,
                                  @Nullable byte[] certificateChain) throws KeyStoreGenerationException {
    final PrivateKey key;
    try {
      key = new PemPrivateKeyLoader(privateKey, privateKeyPassphrase).load();
    } catch (PrivateKeyDecryptionException e) {
      throw new KeyStoreGenerationException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), e);
    } catch (Exception e) {
      throw new KeyStoreGenerationException("Cannot read private key: " + e.getMessage(), e);
    }
    if (key == null) {
      throw new KeyStoreGenerationException("No private key found");
    }
    try {
      final CertificateFactory factory = CertificateFactory.getInstance("X.509");
      final List<Certificate> chain = new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(certificate)));
      if (chain.isEmpty()) {
        throw new KeyStoreGenerationException("No certificate found");
      }
      if (certificateChain != null) {
        chain.addAll(factory.generateCertificates(new ByteArrayInputStream(certificateChain)));
      }
      final KeyStore keyStore = KeyStore.getInstance("JKS");
      keyStore.load(null, null);
      keyStore.setKeyEntry(keyAlias, key, keyStorePassword.toCharArray(), chain.toArray(new Certificate[0]));

      final Path parent = outputKeyStorePath.getParent();
      if (parent != null && Files.isDirectory(parent)) {
        try (OutputStream out = Files.newOutputStream(outputKeyStorePath)) {
          keyStore.store(out, keyStorePassword.toCharArray());
        }
      }
      return keyStore;
    } catch (KeyStoreGenerationException e) {
      throw e;
    } catch (Exception e) {
      throw new KeyStoreGenerationException("Cannot generate keystore: " + e.getMessage(), e);
    }
  }
}
