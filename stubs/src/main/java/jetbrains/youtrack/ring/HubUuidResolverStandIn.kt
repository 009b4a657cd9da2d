/*
 * Stand-in for the resolution of hub ids to the tracker's entities (bean "hubUuidResolver"), which
 * is not part of this build (see RingConfigStandIn): no entity has a hub id, so a hub id resolves
 * to no user and no group (null), which its callers answer with "not found".
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubUuidResolver

class HubUuidResolverStandIn : HubUuidResolver {

  override fun resolveUser(hubUuid: String?): Entity? = null

  override fun resolveGroup(hubGroupUuid: String?): Entity? = null

  // Members nothing in the tracker calls.
  override fun resolveUserByAuthHeader(authHeader: String?): Entity = throw UnsupportedOperationException("No hub in this build")

  override fun findUsersByVcsUsername(vcsUsername: String?): List<Entity> = throw UnsupportedOperationException("No hub in this build")

  override fun resolveRole(hubRoleUuid: String?): Entity = throw UnsupportedOperationException("No hub in this build")

  override fun resolveProjectByResourceUuid(hubProjectUuid: String?): Entity = throw UnsupportedOperationException("No hub in this build")
}
