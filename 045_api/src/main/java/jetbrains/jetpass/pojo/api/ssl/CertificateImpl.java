/*
 * Plain mutable holder for a certificate: it adds a disabled flag and a data string to the
 * descriptive fields it inherits.
 */
package jetbrains.jetpass.pojo.api.ssl;

import jetbrains.jetpass.api.ssl.Certificate;

public class CertificateImpl extends CertificateInfoImpl implements Certificate {
  private Boolean myDisabled;
  private String myData;

  /**
   * Delegates to getDisabled, so both accessors return the same Boolean, which can be null.
   */
  public Boolean isDisabled() {
    return getDisabled();
  }

  public Boolean getDisabled() {
    return myDisabled;
  }

  public void setDisabled(Boolean value) {
    myDisabled = value;
  }

  public String getData() {
    return myData;
  }

  public void setData(String value) {
    myData = value;
  }
}
