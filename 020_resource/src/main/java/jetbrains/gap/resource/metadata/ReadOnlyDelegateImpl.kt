package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.reflect.KProperty

/**
 * A read-only property computed by getter on every read. The builder calls return a copy with the
 * changed resource or filter.
 */
open class ReadOnlyDelegateImpl<R : Entity, T>(protected val getter: () -> T,
                                               override val resource: ReadOnlyResourceFactory<R, T>? = null,
                                               override val filter: ((R, Any?) -> Boolean)? = null) : ReadOnlyDelegate<R, T> {
    override fun getValue(thisRef: R, property: KProperty<*>): T = getter()

    override fun resource(resource: ReadOnlyResourceFactory<R, T>): ReadOnlyDelegate<R, T> = copy(resource, filter)

    override fun filter(filter: (R, Any?) -> Boolean): ReadOnlyDelegate<R, T> = copy(resource, filter)

    override fun readAccessible(entity: R, value: Any?): Boolean = filter?.invoke(entity, value) ?: true

    protected open fun copy(resource: ReadOnlyResourceFactory<R, T>?, filter: ((R, Any?) -> Boolean)?): ReadOnlyDelegate<R, T> =
            ReadOnlyDelegateImpl(getter, resource, filter)
}

/**
 * A read-only property computed by getter on the first read only; later reads give that value.
 */
open class CachingReadOnlyDelegateImpl<R : Entity, T>(getter: () -> T,
                                                      resource: ReadOnlyResourceFactory<R, T>? = null,
                                                      filter: ((R, Any?) -> Boolean)? = null) : ReadOnlyDelegateImpl<R, T>(getter, resource, filter) {
    private val cached = lazy(getter)

    override fun getValue(thisRef: R, property: KProperty<*>): T = cached.value

    override fun copy(resource: ReadOnlyResourceFactory<R, T>?, filter: ((R, Any?) -> Boolean)?): ReadOnlyDelegate<R, T> =
            CachingReadOnlyDelegateImpl(getter, resource, filter)
}
