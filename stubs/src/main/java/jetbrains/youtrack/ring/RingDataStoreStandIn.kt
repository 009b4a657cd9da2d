/*
 * Stand-in for the store of the hub ids of the tracker's users, groups and projects (bean
 * "ringDataStore"), which is not part of this build (see RingConfigStandIn): nothing is ever
 * exported to a hub, so no entity has a hub id, a hub resource or a hub icon, and every lookup
 * answers null ("none"), which is what its callers check for.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.RingDataStore
import jetbrains.youtrack.core.security.Permission

class RingDataStoreStandIn : RingDataStore {

  override fun getUserRingId(user: Entity?): String? = null

  override fun getGroupRingId(group: Entity?): String? = null

  override fun getProjectRingId(project: Entity?): String? = null

  override fun getProjectResourceId(project: Entity?): String? = null

  override fun getProjectIconUrl(project: Entity?): String? = null

  override fun getProjectDefaultIconUrl(project: Entity?): String? = null

  // Members nothing in the tracker calls.
  override fun getPermissionRingId(permission: Permission?): String = throw UnsupportedOperationException("No hub in this build")

  override fun getProject(projectRingId: String?): Entity = throw UnsupportedOperationException("No hub in this build")
}
