/*
 * Wraps an issue-order value as a resource. After the base `doApply`, a non-null moved element is
 * replaced by the instance of `clazz` found under the same id; with no moved element the result is
 * returned unchanged.
 */
package jetbrains.charisma.persistent.sortOrder

import jetbrains.charisma.main.findById
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.XdIssue

import kotlin.reflect.KClass

class IssuesOrderResource<Type : EntityInDatabaseOrder<ElementType, XdIssue>,ElementType : DatabaseEntity>(entity: Type,val clazz: KClass<out ElementType>) : SingleValueWithSubResources<Type>(entity) {
    override fun doApply(entity: Type): Type {
        @Suppress("UNCHECKED_CAST")
        val result = super.doApply(entity) as EntityInDatabaseOrder<ElementType,XdIssue>

        // the moved element is looked up again in the database by its id
        entity.moved?.let {
            result.explicitSetMoved(findById(clazz, entity.moved!!.id))
        }
        @Suppress("UNCHECKED_CAST")
        return result as Type
    }
}
