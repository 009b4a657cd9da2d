package com.jetbrains.bundle.util.tls;

/**
 * A keystore could not be built from the given PEM private key and certificates.
 */
public class KeyStoreGenerationException extends Exception {
  public KeyStoreGenerationException(String message) {
    super(message);
  }

  public KeyStoreGenerationException(String message, Throwable cause) {
    super(message, cause);
  }
}
