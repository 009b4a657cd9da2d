/*
 * Stand-in for the hub's project teams in the tracker (bean "ringTeamApi"), which is not part of
 * this build (see RingConfigStandIn): teams are made by the hub, so no project has a team and no
 * group is a team; excluding team groups leaves the groups as they are.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.ring.RingTeamApi

class RingTeamApiStandIn : RingTeamApi {

  override fun getProjectTeam(project: Entity?): Entity? = null

  override fun getProjectTeamAsQuery(project: Entity?): Iterable<Entity> = QueryOperations.empty("UserGroup")

  override fun excludeTeamGroups(groups: Iterable<Entity>): Iterable<Entity> = groups

  // Members nothing in the tracker calls.
  override fun isTeamMember(team: Entity, user: Entity): Boolean = throw UnsupportedOperationException("No hub in this build")

  override fun resolveTeam(hubResourceId: String?): Entity = throw UnsupportedOperationException("No hub in this build")
}
