// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license;

/** The licence is missing, cannot be read, or does not allow what is asked (e.g. one more user). */
public class InvalidLicenseException extends Exception {
  public InvalidLicenseException(String message) {
    super(message);
  }
}
