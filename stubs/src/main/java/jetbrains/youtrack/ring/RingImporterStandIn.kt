/*
 * Stand-in for the export of the tracker's users, groups, roles, teams and projects to the hub
 * (bean "ringImporter"), which is not part of this build (see RingConfigStandIn): there is no hub
 * to export to, so each entity stays the tracker's own and is returned as it was given.
 */
package jetbrains.youtrack.ring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.RingImporter

class RingImporterStandIn : RingImporter {

  override fun importUser(user: Entity): Entity = user

  override fun importGroup(group: Entity): Entity = group

  override fun importRole(role: Entity): Entity = role

  override fun importGroup(group: Entity, project: Entity?, owner: Entity?): Entity = group

  override fun importTeam(team: Entity, project: Entity?, owner: Entity?): Entity = team

  override fun importProject(project: Entity): Entity = project
}
