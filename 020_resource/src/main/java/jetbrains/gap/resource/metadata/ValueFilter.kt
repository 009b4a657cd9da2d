/*
 * Lets a delegate decide per entity whether a value is readable; by default, every value is.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity

interface ValueFilter<in R : Entity> {
    fun readAccessible(entity: R, value: Any?): Boolean = true
}
