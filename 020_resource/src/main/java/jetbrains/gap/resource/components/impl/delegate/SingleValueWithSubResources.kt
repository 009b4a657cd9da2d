package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingleValueResource

/**
 * This resource delegates an entity (`value`), which has sub resources
 */
class SingleValueWithSubResources<Type : Entity>(entity: Type) : SingleValueResource<Type>(entity), DelegateBasedSubResourceGetter<Type>
