/*
 * Keys key stores by name: getValue reads the name, and findFirst looks up a key store whose name
 * equals it.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class KeyStoreNamesCollector(container: ExecutorsContainer) : Collector<String, XdKeyStore>(container) {
    override fun all(): XdQuery<XdKeyStore> = XdKeyStore.all()

    override fun getValue(entity: XdKeyStore): String? = entity.name

    /**
     * Yields null when no name matches; among duplicate names, the query's first result is
     * returned.
     */
    override fun findFirst(key: String): XdKeyStore? = all().firstOrNull(XdKeyStore::name eq key)

    override val propertyName: String get() = "name"
}
