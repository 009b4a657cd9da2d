package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * A collection link stored only on the side of its owner (no opposite property). Each read asks
 * collection for the current values of the owner (given the owner, the link name and the element
 * class); a write replaces them through that collection: clear, then add each new value.
 */
open class OneWayDelegateImpl<R : Entity, T : Any>(val collection: (R, String, KClass<out T>) -> Collection<T>,
                                             val clazz: KClass<out T>,
                                             meta: LinkMetaData<R, Collection<T>>)
    : LinkDelegate<R, Collection<T>>(meta) {

    override fun getValue(thisRef: R, property: KProperty<*>): Collection<T> {
        if (thisRef is POJO) {
            // a link not sent reads as empty
            if (thisRef.map[property.name] == null) return emptyList()
            return getPojo(thisRef, property)
        }
        return collection(thisRef, name(property), clazz)
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: Collection<T>) {
        @Suppress("UNCHECKED_CAST")
        val current = collection(thisRef, name(property), clazz) as MutableCollection<T>
        // copied first: value may be a view of current
        val values = value.toList()
        current.clear()
        current.addAll(values)
    }
}
