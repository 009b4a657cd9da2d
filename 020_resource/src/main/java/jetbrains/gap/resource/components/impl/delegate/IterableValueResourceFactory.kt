package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

/**
 * This factory serves an iterable-valued property as a read-only sequence of its entities, each
 * element with its own sub resources; the delegate's filter decides which elements are seen
 */
class IterableValueResourceFactory<Type : Entity, Target : Iterable<Entity>?> : ReadOnlyResourceFactory<Type, Target> {
    @Suppress("UNCHECKED_CAST")
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Target>, filter: ((Type, Any?) -> Boolean)?): Any? =
            ReadOnlySequenceWithSubResources(parent, property as KProperty1<Type, Iterable<Entity>>, filter)
}
