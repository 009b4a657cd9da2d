/*
 * A resource factory for entity-valued properties: for a given parent, it reads the property's
 * current value from that parent and wraps that value in ReadOnlyEntityWithSubResources.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import kotlin.reflect.KMutableProperty1

class ReadOnlyEntitySubResourceFactory<Self : Entity, Target : Entity> : ResourceFactory<Self, Target> {
    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Target>, meta: MetaData<Self, Target>): Any {
        val value = property.get(parent)
        return ReadOnlyEntityWithSubResources(value)
    }
}
