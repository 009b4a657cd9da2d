/*
 * Detects role conflicts by role key. A role's key is its value, lookup returns the first role
 * with an equal key, and a clash defaults to merging the two roles.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.MergeConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getDBName

class RoleKeyCollector(container: ExecutorsContainer) : Collector<String, XdRole>(container) {

    override fun all(): XdQuery<XdRole> = XdRole.all()


    override fun getValue(entity: XdRole): String? = entity.key

    override fun findFirst(key: String) = all().firstOrNull(XdRole::key eq key)


    override val propertyName: String get() = XdRole::key.getDBName()


    /**
     * The merge takes the remote role's id first and the local one second, the same order the skip
     * resolutions in these collectors use.
     */
    override fun getDefaultResolution(local: XdRole, remote: XdRole): AbstractConflictResolution =
            MergeConflictResolution(executors, remote.entityId, local.entityId)
}
