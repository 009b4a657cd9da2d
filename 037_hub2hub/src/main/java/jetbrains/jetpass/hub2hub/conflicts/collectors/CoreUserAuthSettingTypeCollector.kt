/*
 * Matches the remote core auth module against the single local core auth module by its type value.
 * findFirst ignores the key, so any remote module with a non-null type conflicts with the local
 * instance, and such pairs default to a skip resolution built from both entity ids.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.query.XdQuery

class CoreUserAuthSettingTypeCollector(container: ExecutorsContainer)
    : Collector<String, XdCoreAuthModule>(container) {
    override fun all(): XdQuery<XdCoreAuthModule> = XdCoreAuthModule.all()
    override fun getValue(entity: XdCoreAuthModule): String? = entity.type
    override fun findFirst(key: String): XdCoreAuthModule = XdCoreAuthModule.instance
    override val propertyName: String get() = "type"
    override fun getDefaultResolution(local: XdCoreAuthModule, remote: XdCoreAuthModule): AbstractConflictResolution =
        SkipConflictResolution(executors, remote.entityId, local.entityId)
}
