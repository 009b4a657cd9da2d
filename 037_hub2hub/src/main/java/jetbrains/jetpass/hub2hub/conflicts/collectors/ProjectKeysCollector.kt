/*
 * Keys projects by their key field: getValue reads it, and findFirst returns the first project
 * with an equal key, or null. Team and global-project handling comes from ProjectBaseCollector.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class ProjectKeysCollector(container: ExecutorsContainer) : ProjectBaseCollector(container) {
    override fun getValue(entity: XdProject): String? = entity.key

    override fun findFirst(key: String): XdProject? = all().firstOrNull(XdProject::key eq key)

    override val propertyName: String get() = "key"
}
