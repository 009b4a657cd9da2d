/*
 * Stand-in for the tracker's client of the hub's data (bean "ringApi"), which is not part of this
 * build (see RingConfigStandIn): the tracker is not connected to a hub, so there is no hub data to
 * read. Its callers reach it only when the integration is enabled or a project has a hub id, which
 * never happens here, or catch the failure (the licence user count falls back to local users).
 */
package jetbrains.youtrack.ring

import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.resource.RequestValidator
import jetbrains.jetpass.dao.api.RoleDAO
import jetbrains.jetpass.dao.api.ServiceDAO
import jetbrains.jetpass.dao.api.SettingsDAO
import jetbrains.jetpass.dao.api.UserDAO
import jetbrains.jetpass.dao.api.authority.UserGroupDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.youtrack.api.ring.ProjectDAO
import jetbrains.youtrack.api.ring.RingAPI

class RingAPIStandIn : RingAPI {

  override fun getPermissionCache(): PermissionCache = throw UnsupportedOperationException("No hub in this build")

  override fun getProjectDAO(): ProjectDAO = throw UnsupportedOperationException("No hub in this build")

  override fun getServiceDAO(): ServiceDAO = throw UnsupportedOperationException("No hub in this build")

  override fun getRingClient(): BaseAccountsClient = throw UnsupportedOperationException("No hub in this build")

  // Members nothing in the tracker calls.
  override fun getUserDAO(): UserDAO = throw UnsupportedOperationException("No hub in this build")

  override fun getUserGroupDAO(): UserGroupDAO = throw UnsupportedOperationException("No hub in this build")

  override fun getRoleDAO(): RoleDAO = throw UnsupportedOperationException("No hub in this build")

  override fun getPermissionDAO(): PermissionDAO = throw UnsupportedOperationException("No hub in this build")

  override fun getSettingsDAO(): SettingsDAO = throw UnsupportedOperationException("No hub in this build")

  override fun syncNow() = throw UnsupportedOperationException("No hub in this build")

  override fun getEventSyncChecker(): Runnable = throw UnsupportedOperationException("No hub in this build")

  override fun getRequestValidator(): RequestValidator = throw UnsupportedOperationException("No hub in this build")

  override fun invalidateAllCaches() = throw UnsupportedOperationException("No hub in this build")
}
