/*
 * Reads a license from a user name and key and reduces the outcome to one Status, while also
 * exposing the license's properties for display. checkLicense is the entry point: a failed read
 * maps the reader's exception to a Status and builds a result with no License, and a successful
 * read goes to the full constructor, which runs the checker. The checker compares the license with
 * an application descriptor built from the optional product, version and build arguments. Property
 * accessors need a License and throw IllegalStateException on a status-only result, and toMap
 * turns the chosen LicenseField values into strings.
 */
package com.jetbrains.installer.license;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.License;
import jetbrains.ring.license.Product;
import jetbrains.ring.license.checker.ApplicationDescriptor;
import jetbrains.ring.license.checker.InvalidBuildException;
import jetbrains.ring.license.checker.InvalidMinorVersionException;
import jetbrains.ring.license.checker.InvalidProductException;
import jetbrains.ring.license.checker.LicenseChecker;
import jetbrains.ring.license.checker.LicenseCheckerImpl;
import jetbrains.ring.license.checker.LicenseExpiredException;
import jetbrains.ring.license.checker.LicenseLimitException;
import jetbrains.ring.license.checker.NotGeneratedLicenseException;
import jetbrains.ring.license.checker.NotHostedLicenseException;
import jetbrains.ring.license.checker.NotStandaloneLicenseException;
import jetbrains.ring.license.checker.UpgradeExpiredException;
import jetbrains.ring.license.reader.EmptyLicenseNameException;
import jetbrains.ring.license.reader.InvalidLicenseNameException;
import jetbrains.ring.license.reader.InvalidLicenseSignatureException;
import jetbrains.ring.license.reader.LicenseReader;
import jetbrains.ring.license.reader.UnknownLicenseTypeException;
import jetbrains.ring.license.reader.UnknownProductException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the user name, the parsed License (null when reading failed) and the Status; status is set
 * once, by a constructor or by calculateStatus.
 */
public class WizardLicenseCheckResult {
  private final String licenseUserName;
  private final License license;
  private Status status;

  public static enum Status {
    OK,
    INVALID_KEY,
    INVALID_USER_NAME,
    INVALID_LICENSE_TYPE,
    EXPIRED,
    GENERATION_DATE_IN_FUTURE,
    HOSTED_SOLUTION,
    INVALID_PRODUCT_TYPE,
    INVALID_BUILD_NUMBER,
    INVALID_VERSION
  }

  /**
   * A successful read returns straight from the try with a fully checked result. Each known reader
   * failure maps to its own Status, and any other exception falls to INVALID_KEY, so this method
   * never throws for a bad key. The Exception catch must stay last or the specific catches would
   * be unreachable.
   */
  @NotNull
  public static WizardLicenseCheckResult checkLicense(@NotNull String licenseUserName,
                                                      @NotNull String licenseKey,
                                                      @Nullable final Integer productType,
                                                      @Nullable final Integer majorVersion,
                                                      @Nullable final Integer minorVersion,
                                                      @Nullable final Integer buildNumber) {
    // Declared final but assigned in the catches; Java's definite-assignment rules hold because
    // exactly one catch runs before the return below.
    final Status status;

    try {
      final License license = new LicenseReader().read(licenseUserName, licenseKey);
      return new WizardLicenseCheckResult(licenseUserName, license, productType, majorVersion, minorVersion, buildNumber);
    } catch (InvalidLicenseSignatureException e) {
      status = Status.INVALID_KEY;
    } catch (UnknownLicenseTypeException e) {
      status = Status.INVALID_LICENSE_TYPE;
    } catch (UnknownProductException e) {
      status = Status.INVALID_PRODUCT_TYPE;
    } catch (InvalidLicenseNameException | EmptyLicenseNameException e) {
      status = Status.INVALID_USER_NAME;
    } catch (Exception e) {
      status = Status.INVALID_KEY;
    }
    return new WizardLicenseCheckResult(licenseUserName, status);
  }

  /**
   * Builds a result for a key that could not be read. With license null, every accessor that calls
   * assertCheckerNotNull throws.
   */
  public WizardLicenseCheckResult(@NotNull String licenseUserName, @NotNull Status status) {
    this.licenseUserName = licenseUserName;
    this.license = null;
    this.status = status;
  }

  /**
   * Builds a result for a key that was read; the status comes from calculateStatus, so the license
   * must be assigned before that call.
   */
  public WizardLicenseCheckResult(@NotNull String licenseUserName, @NotNull License license, @Nullable final Integer productType,
                                  @Nullable final Integer majorVersion, @Nullable final Integer minorVersion,
                                  @Nullable final Integer buildNumber) {
    this.licenseUserName = licenseUserName;
    this.license = license;

    calculateStatus(productType, majorVersion, minorVersion, buildNumber);
  }

  public String getProductMajorVersionString() {
    int productMajorVersion = getProductMajorVersion();
    return licenseIntegerToString(productMajorVersion);
  }

  public String getProductMinorVersionString() {
    return licenseIntegerToString(getProductMinorVersion());
  }

  /**
   * The license uses Integer.MAX_VALUE to mean no limit: MAX_VALUE gives "Unlimited", while 25
   * gives "25".
   */
  private String licenseIntegerToString(int val) {
    if (val == Integer.MAX_VALUE) {
      return "Unlimited";
    }
    return String.valueOf(val);
  }

  public String getMaxUsersCountString() {
    return licenseIntegerToString(getMaxUsersCount());
  }

  /**
   * The issue count is a long, so the no-limit value here is Long.MAX_VALUE rather than the int
   * sentinel.
   */
  public String getMaxIssuesCountString() {
    final long val = getMaxIssuesCount();
    if (val == Long.MAX_VALUE) {
      return "Unlimited";
    }
    return String.valueOf(val);
  }

  public String getMaxProjectsCountSting() {
    return licenseIntegerToString(getMaxProjectsCount());
  }

  public String getMaxDiskSpaceSting() {
    return licenseIntegerToString(getMaxDiskSpace());
  }

  private int getMaxDiskSpace() {
    return license.getDiskSpace();
  }

  /**
   * Every check that runs throws on failure, so the first failing check decides the status and the
   * later ones are skipped. The checks run in this order: expiration, upgrade expiration, hosting,
   * then product, minor version and build. The last three run only when their argument is
   * non-null, so the descriptor's fallbacks (YOUTRACK, 0) are never checked.
   */
  private void calculateStatus(@Nullable final Integer productType, @Nullable final Integer majorVersion,
                               @Nullable final Integer minorVersion, @Nullable final Integer buildNumber) {
    assertCheckerNotNull();

    // Describes the installing application to the checker. Null arguments fall back to YOUTRACK or
    // 0, and the release date, usage counts and disk usage are all reported as 0.
    ApplicationDescriptor appDescriptor = new ApplicationDescriptor() {
      @Override
      public Product getProduct() {
        if (productType != null) {
          return Product.valueOf(productType);
        }
        return Product.YOUTRACK;
      }

      @Override
      public long getReleaseDate() {
        return 0;
      }

      @Override
      public int getMajorVersion() {
        if (majorVersion != null) return majorVersion;
        return 0;
      }

      @Override
      public int getMinorVersion() {
        if (minorVersion != null) return minorVersion;
        return 0;
      }

      @Override
      public BuildStatus getBuildStatus() {
        // The build status is derived from the license's own build number, not from the
        // buildNumber argument. For example, 1000001 gives BETA, while any number outside the
        // three listed values, such as 1234, gives RELEASE.
        int licenseBuildNumber = WizardLicenseCheckResult.this.license.getBuildNumber();
        if (licenseBuildNumber == 1000000) {
          return BuildStatus.EAP;
        } else if (licenseBuildNumber == 1000001) {
          return BuildStatus.BETA;
        } else if (licenseBuildNumber == 1000002) {
          return BuildStatus.RELEASE_CANDIDATE;
        }
        return BuildStatus.RELEASE;
      }

      @Override
      public int getBuildNumber() {
        if (buildNumber != null) return buildNumber;
        return 0;
      }

      @Override
      public boolean isHosted() {
        return false;
      }

      @Override
      public int getUsersNumber() {
        return 0;
      }

      @Override
      public int getProjectNumber() {
        return 0;
      }

      @Override
      public long getIssueNumber() {
        return 0;
      }

      @Override
      public int getDiskUsage() {
        return 0;
      }
    };

    // The checker reads both the license and this descriptor, so the descriptor has to exist
    // first.
    final LicenseChecker licenseChecker = new LicenseCheckerImpl(license, appDescriptor);

    try {
      licenseChecker.checkExpiration();
      licenseChecker.checkUpgradeExpiration();
      licenseChecker.checkHosted();
      if (productType != null) {
        licenseChecker.checkProduct();
      }
      if (minorVersion != null) {
        licenseChecker.checkMinorVersion();
      }
      if (buildNumber != null) {
        licenseChecker.checkBuild();
      }
      // Reached only when every check that was invoked returned normally.
      status = Status.OK;
    } catch (NotHostedLicenseException | NotStandaloneLicenseException e) {
      status = Status.HOSTED_SOLUTION;
    } catch (NotGeneratedLicenseException e) {
      status = Status.GENERATION_DATE_IN_FUTURE;
    } catch (LicenseExpiredException | UpgradeExpiredException e) {
      status = Status.EXPIRED;
    } catch (InvalidMinorVersionException e) {
      status = Status.INVALID_VERSION;
    } catch (InvalidBuildException e) {
      status = Status.INVALID_BUILD_NUMBER;
    } catch (InvalidProductException e) {
      status = Status.INVALID_PRODUCT_TYPE;
    } catch (LicenseLimitException e) {
      // A limit violation is reported as INVALID_KEY, because Status has no limit-specific value.
      status = Status.INVALID_KEY;
    }
  }

  /**
   * Returns an empty map for a status-only result. A null fields argument selects every
   * LicenseField. Keys come from each field's name and values from extracting that field from this
   * result, so two fields with the same name leave only the later value.
   */
  public Map<String, String> toMap(FieldPartial fields) {
    Map<String, String> parameters = new HashMap<>();
    if (license != null) {
      if (fields == null) {
        fields = new FieldPartial(LicenseField.values());
      }
      for (LicenseField field : fields.getFields()) {
        parameters.put(field.getName(), field.extractValue(this));
      }
    }
    return parameters;
  }

  public String getLicenseUserName() {
    return licenseUserName;
  }

  public License getLicense() {
    return license;
  }

  /**
   * Guards the property accessors, since a result built from a status alone has no License to
   * read.
   */
  private void assertCheckerNotNull() {
    if (license == null) {
      throw new IllegalStateException("Cannot get property of invalid license key.");
    }
  }

  public boolean isGuestBanForbidden() {
    assertCheckerNotNull();
    return license.isGuestBanForbidden();
  }

  public ProductInfo getProductType() {
    assertCheckerNotNull();
    return ProductInfo.parseProductType(license.getProduct().getType());
  }

  public int getProductMajorVersion() {
    assertCheckerNotNull();
    return license.getMajorVersion();
  }

  public int getProductMinorVersion() {
    assertCheckerNotNull();
    return license.getMinorVersion();
  }

  public BuildNumber getBuildNumber() {
    assertCheckerNotNull();
    return BuildNumber.parseBuildNumber(license.getBuildNumber());
  }

  public LicenseType getLicenseType() {
    assertCheckerNotNull();
    return LicenseType.parseLicenseType(license.getLicenseType().getType());
  }

  /**
   * Long.MAX_VALUE means no expiry and gives "Unlimited"; any other value is formatted with
   * Date.toString in the JVM's default time zone.
   */
  public String getExpirationTimeString() {
    final long val = license.getExpirationTime();
    if (val == Long.MAX_VALUE) {
      return "Unlimited";
    }
    return new Date(val).toString();
  }

  public long getExpirationTime() {
    assertCheckerNotNull();
    return license.getExpirationTime();
  }

  /**
   * Same formatting as the expiration string, applied to the upgrade (renewal) expiration time.
   */
  public String getRenewalTimeString() {
    final long val = license.getUpgradeExpirationTime();
    if (val == Long.MAX_VALUE) {
      return "Unlimited";
    }
    return new Date(val).toString();
  }

  public long getRenewalTime() {
    assertCheckerNotNull();
    return license.getUpgradeExpirationTime();
  }

  public int getMaxUsersCount() {
    assertCheckerNotNull();
    return license.getUserCount();
  }

  public long getMaxIssuesCount() {
    assertCheckerNotNull();
    return license.getIssueCount();
  }

  public int getMaxProjectsCount() {
    assertCheckerNotNull();
    return license.getProjectCount();
  }

  /**
   * The license stores a prohibition, so the flag is inverted to say whether the logo may change.
   */
  public boolean getUserCanChangeLogo() {
    assertCheckerNotNull();
    return !license.isLogoChangeForbidden();
  }

  public Status getStatus() {
    return status;
  }
}
