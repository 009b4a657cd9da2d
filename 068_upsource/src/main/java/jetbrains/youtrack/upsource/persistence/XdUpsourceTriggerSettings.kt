package jetbrains.youtrack.upsource.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdStringProp

/**
 * When the code review servers are scanned (discovery of servers and projects, and their new
 * changes): one Quartz cron expression for both jobs, every five minutes unless changed.
 */
class XdUpsourceTriggerSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdUpsourceTriggerSettings>("UpsourceTriggerSettings", LegacyStoreContainer) {
        const val DEFAULT_CRON_EXPRESSION = "0 0/5 * * * ?"

        override fun initSingleton(singletonInstance: XdUpsourceTriggerSettings) {
            singletonInstance.cronExpression = DEFAULT_CRON_EXPRESSION
        }
    }

    var cronExpression by xdStringProp()
}
