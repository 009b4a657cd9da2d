package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

/**
 * A resource whose whole sequence of values can be replaced. Returns the values now held.
 */
interface EditSequenceComponent<Type : Entity> : Resource<Type> {
    fun doSet(newValue: List<Type>): Sequence<Type>
}
