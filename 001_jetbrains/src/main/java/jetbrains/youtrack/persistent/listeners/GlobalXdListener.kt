/*
 * Base for listeners that register themselves for their entityType on the transient entity store
 * in onAfterInit, declaring no dependencies on other services.
 */
package jetbrains.youtrack.persistent.listeners

import jetbrains.springframework.configuration.runtime.ServiceLocatorListener
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.addListener

abstract class GlobalXdListener<XD : XdEntity> : SelfRegisteredXdListener<XD>(), ServiceLocatorListener {
    override fun getDependeeNames(): List<String> = emptyList()

    override fun onAfterInit() {
        addListener(entityType, transientEntityStore, this)
    }
}
