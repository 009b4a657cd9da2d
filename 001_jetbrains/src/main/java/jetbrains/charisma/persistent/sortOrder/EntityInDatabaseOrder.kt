/*
 * A template for sort orders kept in the database: move unwraps the leading and moved entities,
 * records the optional command on the GapContext, lets the subclass reorder through doMove, then
 * reports a reorder event when a key entity exists.
 */
package jetbrains.charisma.persistent.sortOrder

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.GapContext
import jetbrains.gap.resource.Entity

import kotlinx.dnq.XdEntity

abstract class EntityInDatabaseOrder<T : Entity, X : XdEntity> : EntitySortOrder<T>() {
    override fun move(command: String?) {
        val leading = unwrapLeading()
        val moved = unwrapMoved()
        val gapContext = GapContext.value
        if (command != null) {
            gapContext.addMoveCommand(moved.entity, command)
        }

        doMove(leading, moved)

        val key = key
        if (key != null) {
            gapContext.addReorderEvent(key.entity, leading?.entity, moved.entity)
        }
    }

    protected abstract fun doMove(leading: X?, moved: X)

    abstract fun unwrapLeading(): X?

    abstract fun unwrapMoved(): X

    @get:JsonIgnore
    protected abstract val key: XdEntity?
}
