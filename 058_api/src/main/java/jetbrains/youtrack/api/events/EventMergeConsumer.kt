/*
 * Declares merge callbacks and a per-issue check of whether merging is enabled.
 */
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

interface EventMergeConsumer {
    fun onMerge(merge: EventMerge)

    fun isEnabled(issue: Entity): Boolean

    fun onMergeStart(event: Entity)
}
