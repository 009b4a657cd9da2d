package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.reflect.KProperty

/**
 * Base of the delegates of value properties; subclasses say where the value lives. The builder
 * calls (by, resource, filter) go through cloneWith with the changed metadata.
 */
abstract class PropertyDelegate<R : Entity, T>(meta: PropertyMetaData<R, T>) : Delegate<R, T> {
    var meta: PropertyMetaData<R, T> = meta
        private set

    /**
     * The metadata name, else the Kotlin property name.
     */
    override fun name(desc: KProperty<*>): String = meta.name ?: desc.name

    override fun by(name: String): Delegate<R, T> = cloneWith(meta.copy(name = name))

    override fun resource(factory: ResourceFactory<R, T>): Delegate<R, T> = cloneWith(meta.copy(resource = factory))

    override fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T> = cloneWith(meta.copy(filter = filter))

    override fun readAccessible(entity: R, value: Any?): Boolean = meta.filter?.invoke(entity, value) ?: true

    /**
     * A delegate belongs to one property of one entity, so by default it takes the new metadata
     * itself; subclasses holding other state may return a new instance instead.
     */
    open fun cloneWith(meta: PropertyMetaData<R, T>): PropertyDelegate<R, T> {
        this.meta = meta
        return this
    }
}
