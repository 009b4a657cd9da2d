/*
 * Detects role conflicts by role name, matching the first role whose name equals the key.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.util.getDBName

class RoleNameCollector(container: ExecutorsContainer) : Collector<String, XdRole>(container) {

    override fun all(): XdQuery<XdRole> = XdRole.all()


    /**
     * No resolution is overridden here, so a name clash gets Collector's default, while a key
     * clash merges.
     */
    override fun getValue(entity: XdRole): String? = entity.name

    override fun findFirst(key: String) = all().firstOrNull(XdRole::name eq key)


    override val propertyName: String get() = XdRole::name.getDBName()
}
