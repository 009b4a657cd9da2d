/*
 * Holds the details of one certificate (type, version, serial number, issuer, subject, validity
 * window and algorithm) as a named item exposed through the CertificateInfo interface. Each setter
 * stores its argument as given, without checks, and each getter returns the stored field, so every
 * value stays null until it is set.
 */
package jetbrains.jetpass.pojo.api.ssl;

import java.util.Calendar;

import jetbrains.jetpass.api.ssl.CertificateInfo;
import jetbrains.jetpass.api.ssl.Fingerprint;
import jetbrains.jetpass.pojo.api.NamedItemImpl;

public class CertificateInfoImpl extends NamedItemImpl implements CertificateInfo {
  private String myCertificateType;
  /**
   * Boxed Integer, so a version that was never set reads as null rather than zero.
   */
  private Integer myVersion;
  private String mySerialNumber;
  private String myIssuedBy;
  private String myIssuedTo;
  /**
   * The order of the two dates is not checked, so validFrom may be set later than validTo.
   */
  private Calendar myValidTo;
  private Calendar myValidFrom;
  private String myAlgorithm;

  public Fingerprint getFingerprint() {
    return null;
  }

  public String getCertificateType() {
    return myCertificateType;
  }

  public void setCertificateType(String value) {
    myCertificateType = value;
  }

  public Integer getVersion() {
    return myVersion;
  }

  public void setVersion(Integer value) {
    myVersion = value;
  }

  public String getSerialNumber() {
    return mySerialNumber;
  }

  public void setSerialNumber(String value) {
    mySerialNumber = value;
  }

  public String getIssuedBy() {
    return myIssuedBy;
  }

  public void setIssuedBy(String value) {
    myIssuedBy = value;
  }

  public String getIssuedTo() {
    return myIssuedTo;
  }

  public void setIssuedTo(String value) {
    myIssuedTo = value;
  }

  public Calendar getValidTo() {
    return myValidTo;
  }

  /**
   * The caller's Calendar object itself is kept, so later changes to it show through getValidTo;
   * setValidFrom behaves the same way.
   */
  public void setValidTo(Calendar value) {
    myValidTo = value;
  }

  public Calendar getValidFrom() {
    return myValidFrom;
  }

  public void setValidFrom(Calendar value) {
    myValidFrom = value;
  }

  public String getAlgorithm() {
    return myAlgorithm;
  }

  public void setAlgorithm(String value) {
    myAlgorithm = value;
  }
}
