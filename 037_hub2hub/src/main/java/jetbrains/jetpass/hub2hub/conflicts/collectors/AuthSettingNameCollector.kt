package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdQuery

class AuthSettingNameCollector(container: ExecutorsContainer) : Collector<String, XdAuthModule>(container) {
    override fun all(): XdQuery<XdAuthModule> = XdAuthModule.all()

    override fun getValue(entity: XdAuthModule) = entity.name

    override fun findFirst(key: String): XdAuthModule? {
        return all().firstOrNull(XdAuthModule::name eq key)
    }

    override val propertyName: String get() = "name"

    override fun getDefaultResolution(local: XdAuthModule, remote: XdAuthModule): AbstractConflictResolution {
        if (local.entity.type == remote.entity.type) {
            return when (local) {
                is XdCoreAuthModule -> {
                    SkipConflictResolution(executors, remove = remote.entityId, keep = local.entityId)
                }
                else -> super.getDefaultResolution(local, remote)
            }
        } else {
            val type = executors.remote { remote.type }
            // The first candidate has no number; later ones are numbered starting with 2
            var suffix = 0
            var uniqueValue: String
            do {
                uniqueValue = "${local.name} $type${if (suffix++ > 0) " $suffix" else ""}"
            } while (all().any(XdAuthModule::name eq uniqueValue))

            return CreateConflictResolution(executors, listOf(Property(propertyName, uniqueValue)))
        }
    }
}
