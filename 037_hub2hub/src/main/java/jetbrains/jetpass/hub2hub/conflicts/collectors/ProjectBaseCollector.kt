/*
 * Provides shared behaviour for collectors over projects, with subclasses supplying the key
 * through getValue, findFirst and propertyName. It skips conflicts whose local project is global.
 * Each project conflict gets a linked child conflict on the two projects' teams.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.EntityConflict
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.XdQuery

abstract class ProjectBaseCollector(container: ExecutorsContainer) : Collector<String, XdProject>(container) {
    override fun all(): XdQuery<XdProject> = XdProject.all()

    override fun getDefaultResolution(
        local: XdProject,
        remote: XdProject
    ): AbstractConflictResolution {
        // A local XdGlobalProject always gets a skip; other projects fall back to the base
        // collector's default.
        return if (local is XdGlobalProject) {
            SkipConflictResolution(executors, remote.entityId, local.entityId)
        } else super.getDefaultResolution(local, remote)
    }

    override fun createChildConflicts(
        report: ConflictReport,
        parentConflict: EntityConflict,
        remoteParent: XdProject,
        localParent: XdProject
    ) {
        // Remote entities are read through executors.remote, while localParent is read directly.
        val remoteTeamId = executors.remote { remoteParent.team.entityId }
        val value = executors.remote { getValue(remoteParent) }
        // The team conflict is labelled project:<propertyName>, e.g. project:key, takes the
        // parent's resolution and is added as its child.
        report.getOrAddConflict(remoteTeamId, localParent.team.entityId).apply {
            addConflictingProperty(Property("project:$propertyName", value))
            resolution = parentConflict.resolution
        }.let {
            parentConflict.children += it
        }
    }
}
