package jetbrains.jetpass.notification

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * Allow to use boolean property (true or false) as string property.
 */
class DebugModeProperty<T>(val backingProperty: KMutableProperty1<T, Boolean>) : ReadWriteProperty<T, String> {
    override fun getValue(thisRef: T, property: KProperty<*>): String = backingProperty.get(thisRef).toString()
    /**
     * Only the exact lowercase string "false" clears the flag; any other value, such as "False" or
     * "0", sets it true.
     */
    override fun setValue(thisRef: T, property: KProperty<*>, value: String) = backingProperty.set(thisRef, "false" != value)
}
