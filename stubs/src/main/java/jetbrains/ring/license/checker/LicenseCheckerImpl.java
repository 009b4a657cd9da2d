// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.License;

/**
 * Checks the licence's own fields against the application descriptor.
 */
public class LicenseCheckerImpl implements LicenseChecker {
  /** Licence build numbers from this value up mark EAP, beta and release-candidate licences. */
  private static final int FIRST_PRE_RELEASE_BUILD_NUMBER = 1000000;

  private final License license;
  private final ApplicationDescriptor application;

  public LicenseCheckerImpl(License license, ApplicationDescriptor application) {
    this.license = license;
    this.application = application;
  }

  @Override
  public void checkExpiration() throws LicenseExpiredException, NotGeneratedLicenseException {
    final long now = System.currentTimeMillis();
    if (license.getGenerationTime() > now) {
      throw new NotGeneratedLicenseException("License generation date is in the future");
    }
    if (license.getExpirationTime() != Long.MAX_VALUE && license.getExpirationTime() < now) {
      throw new LicenseExpiredException("License has expired");
    }
  }

  @Override
  public void checkUpgradeExpiration() throws UpgradeExpiredException {
    if (license.getUpgradeExpirationTime() != Long.MAX_VALUE
        && license.getUpgradeExpirationTime() < application.getReleaseDate()) {
      throw new UpgradeExpiredException("License does not cover builds released after its upgrade expiration");
    }
  }

  @Override
  public void checkHosted() throws NotHostedLicenseException, NotStandaloneLicenseException {
    if (application.isHosted() && !license.isHosted()) {
      throw new NotHostedLicenseException("License is not for a hosted installation");
    }
    if (!application.isHosted() && license.isHosted()) {
      throw new NotStandaloneLicenseException("License is for a hosted installation only");
    }
  }

  @Override
  public void checkProduct() throws InvalidProductException {
    if (license.getProduct() != application.getProduct()) {
      throw new InvalidProductException("License is for " + license.getProduct() + ", not for " + application.getProduct());
    }
  }

  @Override
  public void checkMinorVersion() throws InvalidMinorVersionException {
    final int licenseMajor = license.getMajorVersion();
    final int appMajor = application.getMajorVersion();
    if (licenseMajor < appMajor || (licenseMajor == appMajor && license.getMinorVersion() < application.getMinorVersion())) {
      throw new InvalidMinorVersionException(String.format("License covers versions up to %d.%d, not %d.%d",
          licenseMajor, license.getMinorVersion(), appMajor, application.getMinorVersion()));
    }
  }

  @Override
  public void checkBuild() throws InvalidBuildException {
    final int licenseBuild = license.getBuildNumber();
    if (application.getBuildStatus() != BuildStatus.RELEASE || licenseBuild >= FIRST_PRE_RELEASE_BUILD_NUMBER) {
      // A pre-release licence is bound to its kind of build, not to a build number.
      return;
    }
    if (licenseBuild > 0 && application.getBuildNumber() > licenseBuild) {
      throw new InvalidBuildException("License covers builds up to " + licenseBuild + ", not " + application.getBuildNumber());
    }
  }
}
