/*
 * Supplies an Event tied to one issue entity whose accessors mostly return fixed, null or empty
 * values, so subclasses override only what differs.
 */
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

abstract class AbstractDummyEvent(private val issueEntity: Entity) : Event {

    /**
     * Always throws UnsupportedOperationException unless a subclass overrides it, so code that
     * needs an event id cannot use this event as is.
     */
    override fun getId(): Long = throw UnsupportedOperationException("getId not enabled")

    override fun getPrimaryEntity(): Entity? = null

    override fun getIssue(): Entity = issueEntity

    override fun getMemberName(): String? = null

    override fun getOldPropertyValue(): Comparable<*>? = null

    override fun getNewPropertyValue(): Comparable<*>? = null

    override fun getRemovedLinks(): Iterable<Entity> = EntityIterableBase.EMPTY

    override fun getAddedLinks(): Iterable<Entity> = EntityIterableBase.EMPTY

    /**
     * Every such event reports the ADD type, with no member name and no old or new value.
     */
    override fun getType(): Entity = EventTypeImpl.ADD.get()

    override fun isPropertyChange(): Boolean = false

    override fun getMarker(): Byte = 0

    override fun isVisible(): Boolean = true

    override fun getProject(): Entity? = null

    override fun getParent(): Event? = null
}
