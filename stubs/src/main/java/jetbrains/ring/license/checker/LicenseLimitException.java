// Stand-in for the licence library (jetbrains.ring.license), which no reachable registry serves.
// Written from its callers only. It holds no signature key and accepts no licence key: every key is refused.
package jetbrains.ring.license.checker;

/**
 * A licence limit (users, projects, issues, disk space) is exceeded. Unchecked, because it is also
 * raised from inside persistence when a change would pass a limit.
 */
public class LicenseLimitException extends RuntimeException {
  public LicenseLimitException(String message) {
    super(message);
  }
}
