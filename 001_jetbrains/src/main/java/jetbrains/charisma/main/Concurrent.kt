/*
 * Creates property delegates that keep one value per thread in a ThreadLocal, so reads and writes
 * through the property touch only the current thread's copy. The generic version returns
 * initialValue until a thread sets its own value. The Boolean version treats a missing value as
 * false.
 */
package jetbrains.charisma.main

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> threadLocal(initialValue: T? = null): ReadWriteProperty<Any?, T?> {
    return object : ReadWriteProperty<Any?, T?> {
        val storage = ThreadLocal.withInitial { initialValue }

        override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            return storage.get()
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            storage.set(value)
        }
    }
}

fun threadLocal(initialValue: Boolean = false): ReadWriteProperty<Any?, Boolean> {
    return object : ReadWriteProperty<Any?, Boolean> {
        /**
         * With a false initial value no initializer is set, and a missing value reads as false
         * through the fallback in getValue.
         */
        val storage: ThreadLocal<Boolean?> = if (initialValue) {
            ThreadLocal.withInitial { initialValue }
        } else {
            ThreadLocal<Boolean?>()
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            return storage.get() ?: false
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            if (value) {
                storage.set(true)
            } else {
                storage.remove()
            }
        }
    }
}
