package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

/**
 * A resource over one entity value, which may be absent.
 */
interface ReadEntityComponent<Type : Entity?> : Resource<Type> {
    fun doGet(): Type?
}
