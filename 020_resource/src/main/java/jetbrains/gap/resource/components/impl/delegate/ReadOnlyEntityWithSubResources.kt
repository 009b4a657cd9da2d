package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

/**
 * This resource serves an entity (`entity`) read-only, with the sub resources of its delegated
 * properties
 */
open class ReadOnlyEntityWithSubResources<Type : Entity>(entity: Type) : ReadOnlyEntity<Type>(entity), DelegateBasedSubResourceGetter<Type>
