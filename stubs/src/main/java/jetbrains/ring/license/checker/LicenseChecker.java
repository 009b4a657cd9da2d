// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license.checker;

/**
 * Checks a licence against the running application; each check throws when it fails.
 */
public interface LicenseChecker {
  void checkExpiration() throws LicenseExpiredException, NotGeneratedLicenseException;

  void checkUpgradeExpiration() throws UpgradeExpiredException;

  void checkHosted() throws NotHostedLicenseException, NotStandaloneLicenseException;

  void checkProduct() throws InvalidProductException;

  void checkMinorVersion() throws InvalidMinorVersionException;

  void checkBuild() throws InvalidBuildException;
}
