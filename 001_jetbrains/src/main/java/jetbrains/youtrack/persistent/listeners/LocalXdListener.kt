package jetbrains.youtrack.persistent.listeners

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

/**
 * An entity listener of the local scope: it is attached to the transient entity store of the
 * application when the application starts and detached when it stops.
 */
abstract class LocalXdListener<XD : XdEntity> : SelfRegisteredXdListener<XD>(), AppLifecycleListener {
    override fun start() {
        addListener(entityType, transientEntityStore, this)
    }

    override fun stop() {
        removeListener(entityType, transientEntityStore, this)
    }
}
