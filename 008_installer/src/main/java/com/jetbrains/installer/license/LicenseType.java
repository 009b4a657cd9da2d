/*
 * Translates a licence's numeric type into one of six wizard constants. Each constant is tied to
 * the ring licence library type of the same name and carries the text the wizard shows for it.
 */
package com.jetbrains.installer.license;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of licence, as shown in the wizard.
 */
public enum LicenseType {
  COMMERCIAL(jetbrains.ring.license.LicenseType.COMMERCIAL, "Commercial"),
  EVALUATION(jetbrains.ring.license.LicenseType.EVALUATION, "Evaluation"),
  FREE(jetbrains.ring.license.LicenseType.FREE, "Free"),
  OPEN_SOURCE(jetbrains.ring.license.LicenseType.OPEN_SOURCE, "Open Source"),
  CLASSROOM(jetbrains.ring.license.LicenseType.CLASSROOM, "Classroom"),
  PERSONAL(jetbrains.ring.license.LicenseType.PERSONAL, "Personal");

  private final jetbrains.ring.license.LicenseType licenseType;
  private final String presentation;

  LicenseType(jetbrains.ring.license.LicenseType licenseType, String presentation) {
    this.licenseType = licenseType;
    this.presentation = presentation;
  }

  /**
   * @throws IllegalArgumentException for an unknown type
   */
  @NotNull
  public static LicenseType parseLicenseType(int type) {
    // The number is first converted by the library's valueOf. The loop then compares library
    // constants by identity, which works because enum constants are singletons.
    final jetbrains.ring.license.LicenseType licenseType = jetbrains.ring.license.LicenseType.valueOf(type);
    for (LicenseType value : values()) {
      if (value.licenseType == licenseType) {
        return value;
      }
    }
    // Reached when no constant here wraps the library type that the number maps to.
    throw new IllegalArgumentException("Unknown license type: " + type);
  }

  @Override
  public String toString() {
    // Gives the display text, e.g. "Open Source" for OPEN_SOURCE. Code that needs the constant's
    // identifier must use name(), not toString.
    return presentation;
  }
}
