package com.jetbrains.bundle.util.tls;

/**
 * An encrypted PEM private key could not be decrypted: no passphrase, or a wrong one. The cause
 * holds the underlying failure.
 */
public class PrivateKeyDecryptionException extends Exception {
  public PrivateKeyDecryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
