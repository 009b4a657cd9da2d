package com.jetbrains.bundle.hub_client.util.validation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.jetbrains.annotations.NotNull;

/**
 * The bundle's additional keystore: certificates trusted in addition to the JVM's (for instance an
 * external Hub's), and key entries for client authentication. Loaded from its file when the file
 * exists, otherwise started empty; save writes it back.
 */
public class AdditionalKeystore {
  @NotNull
  private final Path path;
  @NotNull
  private final String password;
  @NotNull
  private final KeyStore keyStore;

  public AdditionalKeystore(@NotNull Path path, @NotNull String password)
      throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    this.path = path;
    this.password = password;
    this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    if (Files.isRegularFile(path)) {
      try (InputStream in = Files.newInputStream(path)) {
        keyStore.load(in, password.toCharArray());
      }
    } else {
      keyStore.load(null, password.toCharArray());
    }
  }

  @NotNull
  public KeyStore getKeyStore() {
    return keyStore;
  }

  @NotNull
  public Path getPath() {
    return path;
  }

  /**
   * Writes the keystore to its file, creating the parent directories.
   */
  public void save() throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
    final Path parent = path.toAbsolutePath().getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
    try (OutputStream out = Files.newOutputStream(path)) {
      keyStore.store(out, password.toCharArray());
    }
  }
}
