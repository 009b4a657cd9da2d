/*
 * On application start, inside a transient-store transaction, allows eager init and calls
 * afterSingletonsInstantiated on mbeanExporter; stop destroys that exporter.
 */
package jetbrains.youtrack.maintenance.jmx

import jetbrains.exodus.database.transactional
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import org.springframework.stereotype.Component

@Component
class JmxAppLifecycleListener : AppLifecycleListener {
    override fun start() {
        DnqUtils.getTransientStore().transactional {
            mbeanExporter.setAllowEagerInit(true)
            mbeanExporter.afterSingletonsInstantiated()
        }
    }

    override fun stop() {
        mbeanExporter.destroy()
    }
}
