package jetbrains.charisma.main

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData

import kotlin.reflect.KProperty

class LazyLoadNullablePropertyDelegate<S : Entity, T>(
        val load: S.() -> Unit
) : PropertyDelegate<S, T?>(PropertyMetaData()) {

    /**
     * Stays false until setValue runs; if load never calls setValue, every read runs load again
     * and returns null.
     */
    private var isLoaded = false
    var value: T? = null

    // Until a value has been set, the load callback is expected to fill it in via setValue
    override fun getValue(thisRef: S, property: KProperty<*>): T? = if (isLoaded) value else load(thisRef).let { value }

    override fun setValue(thisRef: S, property: KProperty<*>, value: T?) {
        isLoaded = true
        this.value = value
    }
}
