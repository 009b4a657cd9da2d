/*
 * Defines the read-write delegate contract for entity properties, with read filtering and builder
 * methods that each return a Delegate, so the name, resource factory and filter can be chained.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface Delegate<R: Entity, T>: ReadWriteProperty<R, T>, ValueFilter<R> {
    fun name(desc: KProperty<*>): String
    fun by(name: String): Delegate<R, T>
    fun resource(factory: ResourceFactory<R, T>): Delegate<R, T>
    fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T>
}
