// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license.checker;

import jetbrains.ring.license.BuildStatus;
import jetbrains.ring.license.Product;

/**
 * The running application a licence is checked against.
 */
public interface ApplicationDescriptor {
  Product getProduct();

  /** Release date (ms) of the running build. */
  long getReleaseDate();

  int getMajorVersion();

  int getMinorVersion();

  BuildStatus getBuildStatus();

  int getBuildNumber();

  boolean isHosted();

  int getUsersNumber();

  int getProjectNumber();

  long getIssueNumber();

  int getDiskUsage();
}
