package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingleValueResource

/**
 * This resource delegates an entity (`value`), which has sub resources
 */
open class SingleValueWithSubResources<Type : Entity>(entity: Type) : SingleValueResource<Type>(entity), DelegateBasedSubResourceGetter<Type>

/**
 * The entity served with the sub resources of its delegated properties
 */
fun <Type : Entity> Type.singleValueWithSubResources(): SingleValueWithSubResources<Type> = SingleValueWithSubResources(this)

@JvmName("singleValueWithSubResourcesOf")
fun <Type : Entity> singleValueWithSubResources(value: Type): SingleValueWithSubResources<Type> = SingleValueWithSubResources(value)
