/*
 * Runs an update check and exposes the latest result and whether a check is running or due.
 */
package jetbrains.youtrack.api.misc;

public interface UpdateChecker {
  void checkForUpdate();

  UpdateCheckResult getRecentResult();

  boolean isChecking();

  boolean isUpdateCheckRequired();
}
