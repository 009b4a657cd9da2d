/*
 * Matches widgets across hubs by their key. When a local widget already holds the key, the default
 * resolution creates the imported widget under a new key. That key is the local key followed by
 * the current time, so the two widgets no longer collide.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class WidgetNameCollector(container: ExecutorsContainer) : Collector<String, XdWidget>(container) {
    override fun findFirst(key: String): XdWidget? = all().firstOrNull(XdWidget::key eq key)

    override val propertyName: String
        get() = "key"

    override fun all(): XdQuery<XdWidget> {
        return XdWidget.all()
    }

    override fun getValue(entity: XdWidget): String {
        return entity.key
    }

    override fun getDefaultResolution(local: XdWidget, remote: XdWidget): AbstractConflictResolution {
        // Imported widget gets its key suffixed with the current timestamp
        val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm (z)")
        // The pattern prints date, hours, minutes and the zone name in parentheses, so a local key
        // "clock" becomes "clock " plus that stamp, with minute resolution.
        val importedWidgetKey = "${local.key} ${formatter.print(DateTime.now())}"
        // The override is keyed by propertyName ("key"), so the created widget takes
        // importedWidgetKey in place of the remote key.
        return CreateConflictResolution(executors, listOf(Property(propertyName, importedWidgetKey)))
    }
}
