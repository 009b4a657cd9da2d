package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.toSequenceIfNeeded
import jetbrains.gap.resource.components.SequenceGetter

import kotlin.reflect.KProperty1

/**
 * This resource delegates to property.get(parent) which must be Iterable
 * and uses `parent` as a context for sub resource accessor
 *
 */
open class ReadOnlySequenceWithSubResources<ParentType : Entity, Type : Entity>(
        val parent: ParentType,
        val property: KProperty1<ParentType, Iterable<Type>>,
        val filter: ((ParentType, Any) -> Boolean)? = null)
: SequenceGetter<Type> {
    /**
     * This method delegates to property.get(parent)
     */
    override fun getAll() = property.get(parent).toSequenceIfNeeded()

    /**
     * This method filters values with filter if provided
     */
    override fun applySecurity(values: Sequence<Type>): Sequence<Type> {
        // With no filter, every value passes unchanged. Otherwise an element is kept only when
        // filter(parent, element) returns true. Sequence filtering is lazy, so it runs as the
        // result is consumed.
        return filter?.let { filterCopy ->
            values.filter { filterCopy(parent, it) }
        } ?: values
    }

    /**
     * This method returns ReadOnlyEntityWithSubResources for the element
     */
    override fun getElementResource(element: Type): Any = ReadOnlyEntityWithSubResources(element)
}
