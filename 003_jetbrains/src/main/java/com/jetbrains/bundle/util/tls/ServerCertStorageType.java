package com.jetbrains.bundle.util.tls;

/**
 * How the server certificate for TLS is supplied: an uploaded keystore, or a PEM private key with
 * its certificate (and optional chain). The name is the value of the bundle property
 * tls-server-cert-storage-type.
 */
public enum ServerCertStorageType {
  KEYSTORE("keystore"),
  PRIVATE_KEY_AND_CERT("private-key-and-cert");

  private final String name;

  ServerCertStorageType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
