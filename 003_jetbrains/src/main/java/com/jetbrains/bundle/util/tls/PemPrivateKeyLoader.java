package com.jetbrains.bundle.util.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads a private key from PEM text: PKCS#1 ("BEGIN RSA/DSA/EC PRIVATE KEY", optionally encrypted
 * the OpenSSL way), PKCS#8 ("BEGIN PRIVATE KEY") or encrypted PKCS#8 ("BEGIN ENCRYPTED PRIVATE
 * KEY"). An encrypted key needs the passphrase.
 */
public class PemPrivateKeyLoader {
  private final byte[] pem;
  @Nullable
  private final String passphrase;

  public PemPrivateKeyLoader(@NotNull byte[] pem, @Nullable String passphrase) {
    this.pem = pem;
    this.passphrase = passphrase;
  }

  /**
   * @return the key, or null when the PEM text holds no private key
   * @throws PrivateKeyDecryptionException when an encrypted key cannot be decrypted
   * @throws IOException when the text is not valid PEM
   */
  @Nullable
  public PrivateKey load() throws IOException, PrivateKeyDecryptionException {
    final JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider());
    try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(pem), StandardCharsets.US_ASCII))) {
      Object object;
      while ((object = parser.readObject()) != null) {
        if (object instanceof PrivateKeyInfo) {
          return converter.getPrivateKey((PrivateKeyInfo) object);
        }
        if (object instanceof PEMKeyPair) {
          return converter.getKeyPair((PEMKeyPair) object).getPrivate();
        }
        if (object instanceof PEMEncryptedKeyPair) {
          try {
            final PEMDecryptorProvider decryptor = new JcePEMDecryptorProviderBuilder().build(passphraseChars());
            return converter.getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(decryptor)).getPrivate();
          } catch (Exception e) {
            throw new PrivateKeyDecryptionException("Cannot decrypt private key", e);
          }
        }
        if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
          try {
            final InputDecryptorProvider decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(passphraseChars());
            return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(decryptor));
          } catch (Exception e) {
            throw new PrivateKeyDecryptionException("Cannot decrypt private key", e);
          }
        }
      }
      return null;
    }
  }

  private char[] passphraseChars() {
    if (passphrase == null || passphrase.trim().isEmpty()) {
      throw new IllegalArgumentException("Passphrase for private key is not defined");
    }
    return passphrase.toCharArray();
  }
}
