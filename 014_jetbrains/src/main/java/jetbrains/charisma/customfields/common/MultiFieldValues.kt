/*
 * Exposes the values of a multi-value issue custom field as a mutable collection of wrapped
 * database entities. Reads go through the inherited DatabaseEntities defaults over the field's raw
 * value. Writes (add, addAll, remove, clear) first check update access on the issue. They then
 * either call the field prototype's class or reassign the raw value. The field must belong to an
 * issue, or the `!!` operators throw.
 */
package jetbrains.charisma.customfields.common

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.getQueryEngine

import kotlin.reflect.KClass

class MultiFieldValues<ValueType : DatabaseEntity>(val source: DatabaseMultiValueIssueCustomField<ValueType>,
                                                                   val name: String,
                                                                   override val entityType: KClass<out ValueType>) : DatabaseEntities<ValueType> {
    /**
     * Both properties are evaluated once, at construction, so the issue must already be set when
     * the collection is created.
     */
    override val queryEngine = getQueryEngine(source.issue!!)
    /**
     * Holds whatever rawValue returned at construction; reassigning rawValue later in addAll or
     * clear does not change this reference.
     */
    override val iterable: Iterable<Entity> = source.rawValue as Iterable<Entity>

    override fun add(element: ValueType): Boolean {
        val issue = source.issue!!
        issue.assertUpdateAccess()

        val prototype = source.prototype
        // Passes the issue, value and prototype entities to the prototype's class; the method then
        // reports true without checking whether the value was already present.
        prototype.mpsClass.addValue(issue.entity, element.entity, prototype.entity)
        return true
    }

    override fun addAll(elements: Collection<ValueType>): Boolean {
        source.issue!!.assertUpdateAccess()
        // Assigns the mapped entities as the field's raw value in one step, instead of adding each
        // element through the prototype's class as add does.
        source.rawValue = elements.map {
            it.entity
        }
        return true
    }

    override fun remove(element: ValueType): Boolean {
        val issue = source.issue!!
        issue.assertUpdateAccess()
        val prototype = source.prototype
        prototype.mpsClass.removeValue(issue.entity, element.entity, prototype.entity)
        return true
    }

    override fun clear() {
        source.issue!!.assertUpdateAccess()
        // Unlike remove, this bypasses the prototype's class and resets the raw value directly.
        source.rawValue = null
    }

    /**
     * The remaining members only forward to the DatabaseEntities defaults; the explicit
     * `super<DatabaseEntities>` qualifier selects those implementations.
     */
    override val size: Int get() = super<DatabaseEntities>.size
    override fun contains(element: ValueType): Boolean {
        return super<DatabaseEntities>.contains(element)
    }

    override fun containsAll(elements: Collection<ValueType>): Boolean {
        return super<DatabaseEntities>.containsAll(elements)
    }

    override fun isEmpty(): Boolean {
        return super<DatabaseEntities>.isEmpty()
    }

    override fun iterator(): MutableIterator<ValueType> {
        return super<DatabaseEntities>.iterator()
    }

    override fun removeAll(elements: Collection<ValueType>): Boolean {
        return super<DatabaseEntities>.removeAll(elements)
    }

    override fun retainAll(elements: Collection<ValueType>): Boolean {
        return super<DatabaseEntities>.retainAll(elements)
    }

    override fun unwrapSource(source: DatabaseEntity): Entity {
        return super<DatabaseEntities>.unwrapSource(source)
    }

    override fun unwrapTarget(target: DatabaseEntity): Entity {
        return super<DatabaseEntities>.unwrapTarget(target)
    }

    override fun wrapTarget(type: KClass<out ValueType>, entity: Entity): ValueType {
        return super<DatabaseEntities>.wrapTarget(type, entity)
    }
}
