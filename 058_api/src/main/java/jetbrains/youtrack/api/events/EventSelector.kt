/*
 * Describes which events of one issue to fetch: optional categories, an optional time window and
 * an optional query node.
 */
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyRange

data class EventSelector(
        val issue: Entity,
        val categories: Set<EventCategory>? = null,
        val from: Long? = null,
        val till: Long? = null,
        val node: NodeBase? = null) {

    /**
     * Returns null when neither bound is set; a missing bound becomes the Long extreme, so
     * from=100 and till=200 give the range 100..199.
     */
    fun createTimestampRangeNode(propertyName: String): PropertyRange? {
        if (from == null && till == null) {
            return null
        }
        val fromTime = from ?: Long.MIN_VALUE
        // till is exclusive, the range end is inclusive
        val tillTime = if (till != null) till - 1 else Long.MAX_VALUE
        return PropertyRange(propertyName, fromTime, tillTime)
    }


}
