/*
 * Descriptive fields of a named certificate: its fingerprint, type, version and serial number. It
 * also gives issuer and subject, the validity start and end, and the algorithm.
 */
package jetbrains.jetpass.api.ssl;

import java.util.Calendar;
import jetbrains.jetpass.api.NamedItem;

public interface CertificateInfo extends NamedItem {

    Fingerprint getFingerprint();

    String getCertificateType();

    Integer getVersion();

    String getSerialNumber();

    String getIssuedBy();

    String getIssuedTo();

    Calendar getValidTo();

    Calendar getValidFrom();

    String getAlgorithm();
}
