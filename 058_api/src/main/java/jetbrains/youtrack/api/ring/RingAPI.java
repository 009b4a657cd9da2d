/*
 * Extends the Hub API with the permission cache, project DAO, accounts client and request
 * validator, plus an immediate sync, a sync checker task and invalidation of all caches.
 */
package jetbrains.youtrack.api.ring;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.resource.RequestValidator;
import jetbrains.jetpass.dao.api.API;
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache;

public interface RingAPI extends API {

  PermissionCache getPermissionCache();

  /**
   * The projects of Hub.
   */
  ProjectDAO getProjectDAO();

  void syncNow();

  Runnable getEventSyncChecker();

  BaseAccountsClient getRingClient();

  RequestValidator getRequestValidator();

  void invalidateAllCaches();
}
