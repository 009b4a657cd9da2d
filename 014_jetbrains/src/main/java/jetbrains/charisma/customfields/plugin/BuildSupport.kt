package jetbrains.charisma.customfields.plugin

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.teamcity.persistence.TeamcityBuild
import jetbrains.exodus.entitystore.Entity

/**
 * The "buildSupport" bean: a build of a build field that the build server integration added links
 * to its build on that server (the server URL plus "/viewLog.html?buildId=", the way the
 * integration links changes and projects). A build added by hand, with no server or build id, has
 * no link.
 */
class BuildSupport : BuildDecorator {
  override fun getBuildLink(entity: Entity): String? {
    val build = TeamcityBuild.get(entity)
    val server = build.server ?: return null
    val buildId = build.buildId ?: return null
    val url = PrimitiveAssociationSemantics.get(server, "url", String::class.java, null) as String? ?: return null
    return "$url/viewLog.html?buildId=$buildId"
  }
}
