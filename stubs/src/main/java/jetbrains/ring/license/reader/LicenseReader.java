// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license.reader;

import jetbrains.ring.license.License;

/**
 * Reads a licence from a user name and a key. The stand-in holds no key to verify a licence
 * signature with, so no key verifies: every key is refused.
 */
public class LicenseReader {
  public License read(String licenseUserName, String licenseKey)
      throws InvalidLicenseSignatureException, UnknownLicenseTypeException, UnknownProductException,
             InvalidLicenseNameException, EmptyLicenseNameException {
    if (licenseUserName == null || licenseUserName.trim().isEmpty()) {
      throw new EmptyLicenseNameException("License user name is empty");
    }
    throw new InvalidLicenseSignatureException("License key signature cannot be verified");
  }
}
