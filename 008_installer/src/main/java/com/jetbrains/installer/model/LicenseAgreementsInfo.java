/*
 * A plain bean holding the licence agreements, each pairing a product name with the path of its
 * agreement document.
 */
package com.jetbrains.installer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence agreements the user is shown: one per bundled product that names a document.
 */
public class LicenseAgreementsInfo {
  /**
   * Starts as an empty list, so a new object reports no agreements instead of null. The setter
   * stores whatever list it is given, including null.
   */
  private List<LicenseAgreementInfo> licenseAgreements = new ArrayList<>();

  public List<LicenseAgreementInfo> getLicenseAgreements() {
    return licenseAgreements;
  }

  public void setLicenseAgreements(List<LicenseAgreementInfo> licenseAgreements) {
    this.licenseAgreements = licenseAgreements;
  }

  /**
   * A static nested class, so it can be created without an outer object. Both fields stay null
   * until they are set.
   */
  public static class LicenseAgreementInfo {
    private String productName;
    private String documentPath;

    public String getProductName() {
      return productName;
    }

    public void setProductName(String productName) {
      this.productName = productName;
    }

    public String getDocumentPath() {
      return documentPath;
    }

    public void setDocumentPath(String documentPath) {
      this.documentPath = documentPath;
    }
  }
}
