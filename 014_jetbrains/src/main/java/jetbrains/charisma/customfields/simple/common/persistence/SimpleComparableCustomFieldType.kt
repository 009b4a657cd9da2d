/*
 * Stores a comparable custom-field value as a plain property on the issue entity. The property
 * name comes from the prototype's id, so reading, writing and both filters all address the same
 * property. Equality and range filters run as entity queries over the given issues instead of
 * scanning them in memory. The project-level settings for these fields are simple project custom
 * field entities, which this type both names and creates.
 */
package jetbrains.charisma.customfields.simple.common.persistence

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.entityIterable
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

abstract class SimpleComparableCustomFieldType<V : Comparable<*>> : SimpleCustomFieldType<Entity, V>() {

    abstract fun convertNumericValue(value: Number): V

    override fun setValue(e: Entity, prototype: Entity, value: V?) {
        PrimitiveAssociationSemantics.set(e, prototype.getFieldPropertyName(), value)
    }

    override fun getValue(e: Entity, prototype: Entity): V? {
        // The cast is unchecked, so a property of another type stored under this name fails only
        // later, where the caller uses it as V.
        return e.getProperty(prototype.getFieldPropertyName()) as V?
    }

    override fun filterIssues(issues: Iterable<Entity>, prototype: Entity, value: V?): Iterable<Entity> {
        return issues.asQuery(XdIssue).query(PropertyEqual(prototype.getFieldPropertyName(), value))
                .entityIterable
    }

    /**
     * Works like filterIssues, but keeps issues whose property falls in the range from left to
     * right, and both bounds must be non-null.
     */
    fun rangeFilterIssues(issues: Iterable<Entity>, prototype: Entity, left: V, right: V): Iterable<Entity> {
        return issues.asQuery(XdIssue).query(PropertyRange(prototype.getFieldPropertyName(), left, right))
                .entityIterable
    }

    override fun getValueRenderer(nullValueText: String): FieldValueRenderer<V> {
        return FieldValueRenderer<V>(nullValueText)
    }


    open override fun getProjectFieldType(): String {
        return XdSimpleProjectCustomField.entityType
    }

    /**
     * The new entity is linked to both the prototype and the project through the factory on
     * XdSimpleProjectCustomField.
     */
    protected open override fun createProjectCustomField(project: Entity, prototype: Entity): Entity {
        return XdSimpleProjectCustomField.new_(prototype.toXd(), project.toXd()).entity
    }
}
