// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license;

/**
 * A licence as read from a verified key. The stand-in reader never produces one, because it
 * refuses every key; the checker still works against this view.
 */
public interface License {
  Product getProduct();

  LicenseType getLicenseType();

  int getMajorVersion();

  int getMinorVersion();

  int getBuildNumber();

  /** Time (ms) the key was generated; a key from the future is not accepted. */
  long getGenerationTime();

  /** Long.MAX_VALUE means no expiration. */
  long getExpirationTime();

  /** Long.MAX_VALUE means upgrades never expire. */
  long getUpgradeExpirationTime();

  /** Integer.MAX_VALUE means unlimited. */
  int getUserCount();

  /** Long.MAX_VALUE means unlimited. */
  long getIssueCount();

  /** Integer.MAX_VALUE means unlimited. */
  int getProjectCount();

  /** Integer.MAX_VALUE means unlimited. */
  int getDiskSpace();

  boolean isHosted();

  boolean isGuestBanForbidden();

  boolean isLogoChangeForbidden();
}
