package jetbrains.charisma.main;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.ring.license.LicenseFlag;
import jetbrains.ring.license.LicenseType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Static access to the licence in force (the "charismaLicenseChecker" bean).
 */
public class CharismaLicenseChecker {
  private CharismaLicenseChecker() {
  }

  private static CharismaLicenseCheckerContainer container() {
    return (CharismaLicenseCheckerContainer) ServiceLocator.getBean("charismaLicenseChecker");
  }

  /**
   * Why the stored licence is not in force, or null when it is.
   */
  public static String getLicenseError() {
    return container().getLicenseError();
  }

  /**
   * Why the given licence would not be accepted, or null when it would.
   */
  public static String getLicenseError(String licenseName, String licenseKey) {
    return container().check(licenseName, licenseKey).getError();
  }

  /**
   * The free licence pair (name, key). None ships with this build, so the pair is empty (no stored
   * licence equals it): the licence in force stays the stored one, checked as ever.
   */
  public static Tuples._2<String, String> getFreeLicense() {
    return MultiTuple.<String, String>from("", "");
  }

  public static boolean checkFlag(LicenseFlag flag) {
    return container().checkFlag(flag);
  }

  public static int getUserCount() {
    return container().getUserCount();
  }

  public static int getProjectCount() {
    return container().getProjectCount();
  }

  public static long getIssueCount() {
    return container().getIssueCount();
  }

  public static int getDiskSpace() {
    return container().getDiskSpace();
  }

  public static long getLicenseExpirationTime() {
    return container().getLicenseExpirationTime();
  }

  public static Long getLicenseFreeUpdateEnd() {
    return container().getLicenseFreeUpdateEnd();
  }

  public static LicenseType getLicenseType() {
    return container().getLicenseType();
  }

  /**
   * The type code of the licence (see LicenseType), -1 without a licence.
   */
  public static int getLicenseType_() {
    LicenseType type = container().getLicenseType();
    return type == null ? -1 : type.getType();
  }

  public static boolean isFreeUpgradeAllowed() {
    return container().isFreeUpgradeAllowed();
  }

  public static boolean isEnoughDiskSpace() {
    return container().isEnoughDiskSpace();
  }

  public static void checkIsEnoughDiskSpace() {
    container().checkIsEnoughDiskSpace();
  }

  public static boolean isNotEnoughPermGen() {
    return container().isNotEnoughPermGen();
  }
}
