/*
 * Mutable record of a user's end-user agreement consent: whether it was accepted, the agreement's
 * major and minor version, when consent was given or revoked, and an address. Every value starts
 * null.
 */
package jetbrains.jetpass.pojo.api.authority;

import java.util.Calendar;

import jetbrains.jetpass.api.authority.EndUserAgreementConsent;

public class EndUserAgreementConsentImpl implements EndUserAgreementConsent {

  /**
   * Boxed, so it stays null until set; both isAccepted and getAccepted return this same value,
   * null included.
   */
  private Boolean accepted;
  private Integer majorVersion;
  private Integer minorVersion;
  private Calendar time;
  /**
   * Set independently of accepted; nothing here keeps the two consistent.
   */
  private Calendar revocationTime;
  private String address;

  /**
   * Same as {@link #getAccepted()}
   * @return If user accepted EUA
   */
  public Boolean isAccepted() {
    return accepted;
  }

  public void setAccepted(Boolean accepted) {
    this.accepted = accepted;
  }

  public Integer getMajorVersion() {
    return majorVersion;
  }

  public void setMajorVersion(Integer majorVersion) {
    this.majorVersion = majorVersion;
  }

  public Boolean getAccepted() {
    return accepted;
  }

  public Integer getMinorVersion() {
    return minorVersion;
  }

  public void setMinorVersion(Integer minorVersion) {
    this.minorVersion = minorVersion;
  }

  public Calendar getTime() {
    return time;
  }

  public void setTime(Calendar time) {
    this.time = time;
  }

  public Calendar getRevocationTime() {
    return revocationTime;
  }

  public void setRevocationTime(Calendar revocationTime) {
    this.revocationTime = revocationTime;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }
}
