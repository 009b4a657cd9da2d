/*
 * Builds an `IssuesOrderResource` for a property holding an issue order, handing it the element
 * class used later to re-find the moved element.
 */
package jetbrains.charisma.persistent.sortOrder

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.XdIssue

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

class IssuesOrderResourceFactory<Type : Entity,Target : EntityInDatabaseOrder<ElementType,XdIssue>,ElementType : DatabaseEntity>(var clazz : KClass<out ElementType>) : ReadOnlyResourceFactory<Type,Target> {
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Target>, filter: ((Type, Any?) -> Boolean)?): Any? {
        val value = property.get(parent)

        // With no filter, every value is wrapped; when the filter rejects the value, null is
        // returned and no sub-resource is produced.
        return if (filter == null || filter(parent, value)) {
            IssuesOrderResource<Target,ElementType>(value, clazz)
        } else {
            null
        }
    }
}
