package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.reflect.KProperty

/**
 * Base of the delegates of properties that link to other entities; subclasses say how the link is
 * stored. The builder calls (by, resource, filter) go through cloneWith with the changed metadata.
 */
abstract class LinkDelegate<R : Entity, T>(meta: LinkMetaData<R, T>) : Delegate<R, T> {
    var meta: LinkMetaData<R, T> = meta
        private set

    /**
     * The metadata name, else the Kotlin property name.
     */
    override fun name(desc: KProperty<*>): String = meta.name ?: desc.name

    override fun by(name: String): Delegate<R, T> = cloneWith(meta.copy(name = name))

    override fun resource(factory: ResourceFactory<R, T>): Delegate<R, T> = cloneWith(meta.copy(resourceFactory = factory))

    override fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T> = cloneWith(meta.copy(filter = filter))

    override fun readAccessible(entity: R, value: Any?): Boolean = meta.filter?.invoke(entity, value) ?: true

    /**
     * A delegate belongs to one property of one entity, so by default it takes the new metadata
     * itself; subclasses holding other state may return a new instance instead.
     */
    open fun cloneWith(meta: LinkMetaData<R, T>): LinkDelegate<R, T> {
        this.meta = meta
        return this
    }
}
