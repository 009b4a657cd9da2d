/*
 * A base for singleton resources that reorder entities from an incoming update. A provided
 * sortedElementsCount of zero or less resets the order and ignores everything else. Otherwise
 * moved and leading must be provided together. When they are, moved must be non-null, both pass
 * through findMoved and findLeading, are stored in _moved and _leading, and move runs with
 * moveCommand.
 */
package jetbrains.charisma.persistent.sortOrder

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.util.SingletonEntity

abstract class EntitySortOrder<T : Entity> : SingletonEntity() {
    @JsonIgnore
    protected var _moved: T? = null
    @JsonIgnore
    protected var _leading: T? = null

    abstract val sortedElementsCount: Int

    open val moveCommand: String? get() = null
    open val leading: T? get() = _leading
    open val moved: T? get() = _moved

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that !is EntitySortOrder<*>) {
            throw LocalizedBadRequestException("EntitySortOrder.cant_update_from_entity_of_another_type")
        }
        val count = if (that.provides(EntitySortOrder<*>::sortedElementsCount)) that.sortedElementsCount else null
        if (count != null && count <= 0) {
            resetOrder()
            return
        }
        val leading = that.provides(EntitySortOrder<*>::leading)
        val moved = that.provides(EntitySortOrder<*>::moved)
        // Providing moved without leading, or leading without moved, is rejected; providing
        // neither leaves the order untouched.
        if (leading != moved) {
            throw LocalizedBadRequestException("EntitySortOrder.you_should_provide_both_moved_and_leading_elements")
        } else if (moved) {
            val movedElement = that.moved ?: throw LocalizedBadRequestException("EntitySortOrder.moved_element_cant_be_null")
            @Suppress("UNCHECKED_CAST")
            _moved = findMoved(movedElement as T)
            @Suppress("UNCHECKED_CAST")
            _leading = findLeading(that.leading as T?)
            move(moveCommand)
        }
    }

    protected open fun findLeading(entity: T?): T? = entity

    fun explicitSetMoved(moved: T?) {
        _moved = moved
    }

    protected open fun findMoved(entity: T): T = entity

    protected abstract fun move(command: String?)

    protected abstract fun resetOrder()
}
