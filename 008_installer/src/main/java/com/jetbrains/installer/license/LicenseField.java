/*
 * Maps each licence property the wizard can show to a display key and to a way of reading that
 * property as text from a WizardLicenseCheckResult. FieldPartial picks which of these constants a
 * product shows, and in what order. Callers read each field's key with getName and its text with
 * extractValue.
 */
package com.jetbrains.installer.license;

import org.jetbrains.annotations.NotNull;

/**
 * A licence property as shown in the wizard's licence limitations, with how it is read from a
 * check result.
 */
public enum LicenseField {
  /**
   * Each constant overrides extractValue to call one getter of the check result. The string passed
   * to the constructor is what getName returns; it is not the enum's own name().
   */
  USER_NAME("userName") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getLicenseUserName();
    }
  },
  PRODUCT("product") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      // PRODUCT, LICENSE_TYPE and BUILD_NUMBER call toString on the getter's result, so a null
      // result throws NullPointerException instead of giving null as USER_NAME would.
      return result.getProductType().toString();
    }
  },
  LICENSE_TYPE("licenseType") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getLicenseType().toString();
    }
  },
  MAJOR_VERSION("majorVersion") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getProductMajorVersionString();
    }
  },
  MINOR_VERSION("minorVersion") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getProductMinorVersionString();
    }
  },
  BUILD_NUMBER("buildNumber") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getBuildNumber().toString();
    }
  },
  USERS("maxUsers") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getMaxUsersCountString();
    }
  },
  ISSUES("maxIssues") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getMaxIssuesCountString();
    }
  },
  PROJECTS("maxProjects") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getMaxProjectsCountSting();
    }
  },
  DISK_SPACE("maxDiskSpace") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getMaxDiskSpaceSting();
    }
  },
  EXPIRATION("expirationTime") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getExpirationTimeString();
    }
  },
  RENEWAL("renewalTime") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      return result.getRenewalTimeString();
    }
  },
  CAN_CHANGE_LOGO("userCanChangeLogo") {
    @Override
    public String extractValue(@NotNull WizardLicenseCheckResult result) {
      // String.valueOf turns whatever the getter returns into text; for a null object it gives the
      // text "null" rather than a null reference.
      return String.valueOf(result.getUserCanChangeLogo());
    }
  };

  /**
   * The display key, such as "maxUsers" for USERS; it can differ from the constant's name.
   */
  @NotNull
  private final String name;

  LicenseField(@NotNull String name) {
    this.name = name;
  }

  @NotNull
  public String getName() {
    return name;
  }

  /**
   * Returns the field's value as text for the given check result. Each constant supplies its own
   * body.
   */
  public abstract String extractValue(@NotNull WizardLicenseCheckResult result);
}
