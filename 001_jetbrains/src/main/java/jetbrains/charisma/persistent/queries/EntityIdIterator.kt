package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterator

/**
 * Walks an entity iterator by ids only, without loading the entities.
 */
class EntityIdIterator(private val source: EntityIterator) : Iterator<EntityId?> {
    override fun hasNext(): Boolean = source.hasNext()

    override fun next(): EntityId? = source.nextId()
}
