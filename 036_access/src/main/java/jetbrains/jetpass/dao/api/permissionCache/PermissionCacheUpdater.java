package jetbrains.jetpass.dao.api.permissionCache;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the permission caches in step with the data: asks them to build themselves anew.
 */
public interface PermissionCacheUpdater {
  /**
   * Rebuilds the caches from the data; [reason] is logged.
   */
  void fireReinit(@NotNull String reason);

  /**
   * Stops updating the caches on data changes (e.g. during a bulk change), until {@link #resume()}.
   */
  void suspend();

  /**
   * Updates the caches on data changes again, and rebuilds them for the changes made meanwhile.
   */
  void resume();
}
