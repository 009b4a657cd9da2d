/*
 * Turns one X.509 certificate into the strings and dates a client is shown, all computed once in
 * the constructor; the getters only return them. The DER encoding is read a single time and feeds
 * both fingerprints and the Base64 text, so all three describe the same bytes.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * What a client is shown about a certificate: subject, issuer, validity, serial number,
 * fingerprints, and the DER encoding in Base64.
 */
public class CertificateInfo {
  private final String subject;
  private final String issuer;
  private final Date notBefore;
  private final Date notAfter;
  private final String serialNumber;
  private final String sha1Fingerprint;
  private final String sha256Fingerprint;
  private final String base64Der;

  public CertificateInfo(@NotNull X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
    final byte[] der = certificate.getEncoded();
    // Subject and issuer come out in the RFC 2253 string form of the principals.
    this.subject = certificate.getSubjectX500Principal().getName();
    this.issuer = certificate.getIssuerX500Principal().getName();
    this.notBefore = certificate.getNotBefore();
    this.notAfter = certificate.getNotAfter();
    // Hex without leading zeros or separators, in lowercase: serial 255 gives "ff".
    this.serialNumber = certificate.getSerialNumber().toString(16);
    this.sha1Fingerprint = fingerprint("SHA-1", der);
    this.sha256Fingerprint = fingerprint("SHA-256", der);
    this.base64Der = Base64.getEncoder().encodeToString(der);
  }

  /**
   * Digest of the DER bytes as uppercase hex pairs joined by colons, e.g. bytes 0x0A, 0xFF give
   * "0A:FF"; SHA-1 gives 20 pairs, SHA-256 gives 32.
   */
  private static String fingerprint(String algorithm, byte[] der) throws NoSuchAlgorithmException {
    final byte[] digest = MessageDigest.getInstance(algorithm).digest(der);
    final StringBuilder sb = new StringBuilder();
    for (byte b : digest) {
      if (sb.length() > 0) {
        sb.append(':');
      }
      // A negative byte such as -1 still prints as "FF", since the formatter treats a Byte as
      // unsigned for %X.
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }

  public String getSubject() {
    return subject;
  }

  public String getIssuer() {
    return issuer;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  public String getSerialNumber() {
    return serialNumber;
  }

  public String getSha1Fingerprint() {
    return sha1Fingerprint;
  }

  public String getSha256Fingerprint() {
    return sha256Fingerprint;
  }

  public String getBase64Der() {
    return base64Der;
  }
}
