/*
 * Detects project conflicts by name: each project's name is its key, and lookups run over the
 * query from the inherited all(), so they stay within the projects that ProjectBaseCollector
 * selects.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.getDBName

class ProjectNamesCollector(container: ExecutorsContainer) : ProjectBaseCollector(container) {

    /**
     * A project with no name yields a null key.
     */
    override fun getValue(entity: XdProject): String? = entity.name


    override fun findFirst(key: String): XdProject? {
        return all().firstOrNull(XdProject::name eq key)
    }


    override val propertyName: String get() = XdProject::name.getDBName()
}
