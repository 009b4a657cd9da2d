/*
 * Declares the read-only counterpart of Delegate. It only supplies values, and its resource
 * factory and filter can be set through chained builders and read back as properties.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.properties.ReadOnlyProperty

interface ReadOnlyDelegate<R: Entity, T>: ReadOnlyProperty<R, T>, ValueFilter<R> {
    fun resource(resource: ReadOnlyResourceFactory<R, T>): ReadOnlyDelegate<R, T>
    fun filter(filter: (R, Any?) -> Boolean): ReadOnlyDelegate<R, T>
    val resource: ReadOnlyResourceFactory<R, T>?
    val filter: ((R, Any?) -> Boolean)?
}
