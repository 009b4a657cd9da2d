package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty1

/**
 * Builds the sub-resource that serves a read-only property of parent. filter, when given, tells
 * which values the caller may see. Null means the property has no sub-resource.
 */
interface ReadOnlyResourceFactory<R : Entity, T> {
    fun getSubResourceForEntity(parent: R, property: KProperty1<R, T>, filter: ((R, Any?) -> Boolean)?): Any?
}
