package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

/**
 * A resource whose single value can be replaced; null removes it. Returns the value now held.
 */
interface EditEntityComponent<Type : Entity?> : Resource<Type> {
    fun doSet(value: Type?): Type?
}
