package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

/**
 * Builds the sub-resource that serves a writable property of parent ("{entity}/{property}"), e.g.
 * a child collection or a link. Null means the property has no sub-resource.
 */
interface ResourceFactory<R : Entity, T> {
    fun getSubResourceForEntity(parent: R, property: KMutableProperty1<R, T>, meta: MetaData<R, T>): Any?
}
