package jetbrains.jetpass.api.ssl;

/**
 * Fingerprint of a certificate.
 */
public interface Fingerprint {
}
