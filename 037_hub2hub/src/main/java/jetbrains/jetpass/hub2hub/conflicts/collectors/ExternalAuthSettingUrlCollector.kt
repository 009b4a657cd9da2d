/*
 * Matches external password auth modules by URL: modules with a null url are skipped, each local
 * lookup takes the first module with the same url, and matched pairs get the inherited ask
 * resolution.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalPasswordAuthModule
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class ExternalAuthSettingUrlCollector(container: ExecutorsContainer)
    : Collector<String, XdExternalPasswordAuthModule>(container) {
    override fun all(): XdQuery<XdExternalPasswordAuthModule> = XdExternalPasswordAuthModule.all()
    override fun getValue(entity: XdExternalPasswordAuthModule): String? = entity.url

    override fun findFirst(key: String): XdExternalPasswordAuthModule? = all()
        .firstOrNull(XdExternalPasswordAuthModule::url eq key)
    override val propertyName: String get() = "url"
}
