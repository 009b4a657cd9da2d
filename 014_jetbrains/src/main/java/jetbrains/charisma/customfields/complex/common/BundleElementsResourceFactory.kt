package jetbrains.charisma.customfields.complex.common

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

/**
 * Serves the values of a bundle ("{bundle}/values") as a BundleElementsResource of targetType, so
 * that they are listed sorted and searched by name, and deleted through removeBundleElement.
 */
class BundleElementsResourceFactory<Parent : BaseBundle<*>, ElementType : BundleElement>(val targetType: Class<out ElementType>)
    : ResourceFactory<Parent, Collection<ElementType>> {
    override fun getSubResourceForEntity(parent: Parent, property: KMutableProperty1<Parent, Collection<ElementType>>, meta: MetaData<Parent, Collection<ElementType>>): Any =
            BundleElementsResource(parent, property, meta, targetType)
}
