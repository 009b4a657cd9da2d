/*
 * A bean of product facts and installation settings that the wizard's pages read, filled through
 * its setters. Jackson annotations fix the JSON names of two properties. Only upgradeDetected is
 * computed: it reads the injected OldUpgradeDataInfo each time it is called, so it follows that
 * object's completed state instead of holding a copy.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.installer.rest.UpgradeSourceResource;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the wizard's pages are told about the product and the installation.
 */
public class WizardInfo {
  /**
   * Set while data of a detected earlier upgrade has not been dealt with yet.
   */
  @Autowired
  private UpgradeSourceResource.OldUpgradeDataInfo oldUpgradeDataInfo;
  /**
   * Each field below changes only through its setter and keeps the Java default, null or false,
   * until that setter is called.
   */
  private String productPresentationName;
  private boolean externalHubPermitted;
  private boolean upgradeAvailable;
  private String productFullVersion;
  private String productManufacturer;
  private String productName;
  private Collection<String> wizardLocales;
  private Collection<String> availableProductLocales;
  private boolean isListenAddressEditable;
  private String productScriptPath;
  private BundleInstallationType installationType;
  private String installationDirectory;
  private String whatsNewPageLink;
  private boolean forceWarningOnInvalidBaseUrlFlag;
  private boolean httpsFeatureFlag;
  private String tlsFilesGenerationPageLink;

  /**
   * Computed on every call rather than stored, and it has no setter. It needs a WizardInfo created
   * by Spring: one made with new has no injected info object, and this getter then throws
   * NullPointerException.
   */
  @JsonProperty("upgradeDetected")
  public boolean isUpgradeDetected() {
    return !oldUpgradeDataInfo.getCompleted();
  }

  public String getProductPresentationName() {
    return productPresentationName;
  }

  public void setProductPresentationName(String productPresentationName) {
    this.productPresentationName = productPresentationName;
  }

  public boolean isExternalHubPermitted() {
    return externalHubPermitted;
  }

  public void setExternalHubPermitted(boolean externalHubPermitted) {
    this.externalHubPermitted = externalHubPermitted;
  }

  /**
   * Not the same as upgradeDetected. This is a plain stored flag set by whoever fills the bean,
   * while upgradeDetected comes from the old-upgrade info.
   */
  public boolean isUpgradeAvailable() {
    return upgradeAvailable;
  }

  public void setUpgradeAvailable(boolean upgradeAvailable) {
    this.upgradeAvailable = upgradeAvailable;
  }

  public String getProductFullVersion() {
    return productFullVersion;
  }

  public void setProductFullVersion(String productFullVersion) {
    this.productFullVersion = productFullVersion;
  }

  public String getProductManufacturer() {
    return productManufacturer;
  }

  public void setProductManufacturer(String productManufacturer) {
    this.productManufacturer = productManufacturer;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  /**
   * Two separate collections: the locales of the wizard itself and those the product offers. Each
   * is kept as the reference passed in, and it is not copied.
   */
  public Collection<String> getWizardLocales() {
    return wizardLocales;
  }

  public void setWizardLocales(Collection<String> wizardLocales) {
    this.wizardLocales = wizardLocales;
  }

  public Collection<String> getAvailableProductLocales() {
    return availableProductLocales;
  }

  public void setAvailableProductLocales(Collection<String> availableProductLocales) {
    this.availableProductLocales = availableProductLocales;
  }

  /**
   * Pins the JSON name to "isListenAddressEditable", so the "is" prefix stays in the property
   * name, matching this getter and its setter.
   */
  @JsonProperty("isListenAddressEditable")
  public boolean getIsListenAddressEditable() {
    return isListenAddressEditable;
  }

  public void setIsListenAddressEditable(boolean isListenAddressEditable) {
    this.isListenAddressEditable = isListenAddressEditable;
  }

  public String getProductScriptPath() {
    return productScriptPath;
  }

  public void setProductScriptPath(String productScriptPath) {
    this.productScriptPath = productScriptPath;
  }

  public BundleInstallationType getInstallationType() {
    return installationType;
  }

  public void setInstallationType(BundleInstallationType installationType) {
    this.installationType = installationType;
  }

  public String getInstallationDirectory() {
    return installationDirectory;
  }

  /**
   * The path is stored exactly as given; no trailing separator is added here.
   */
  public void setInstallationDirectory(String installationDirectory) {
    this.installationDirectory = installationDirectory;
  }

  public String getWhatsNewPageLink() {
    return whatsNewPageLink;
  }

  public void setWhatsNewPageLink(String whatsNewPageLink) {
    this.whatsNewPageLink = whatsNewPageLink;
  }

  /**
   * Because the getter starts with "is", Jackson's default naming drops that prefix and serializes
   * this as "forceWarningOnInvalidBaseUrlFlag". The same holds for httpsFeatureFlag below.
   */
  public boolean isForceWarningOnInvalidBaseUrlFlag() {
    return forceWarningOnInvalidBaseUrlFlag;
  }

  public void setForceWarningOnInvalidBaseUrlFlag(boolean forceWarningOnInvalidBaseUrlFlag) {
    this.forceWarningOnInvalidBaseUrlFlag = forceWarningOnInvalidBaseUrlFlag;
  }

  public boolean isHttpsFeatureFlag() {
    return httpsFeatureFlag;
  }

  public void setHttpsFeatureFlag(boolean httpsFeatureFlag) {
    this.httpsFeatureFlag = httpsFeatureFlag;
  }

  public String getTlsFilesGenerationPageLink() {
    return tlsFilesGenerationPageLink;
  }

  /**
   * Like whatsNewPageLink, this link is stored as given, and its form is not checked.
   */
  public void setTlsFilesGenerationPageLink(String tlsFilesGenerationPageLink) {
    this.tlsFilesGenerationPageLink = tlsFilesGenerationPageLink;
  }
}
