/*
 * Lazily computes a CommandList property through getter, storing it in the POJO map when the owner
 * is a POJO and otherwise in this delegate's own field.
 */
package jetbrains.youtrack.commands.rest

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.getPojo
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty

class NotNullLazy<Target>(val getter: () -> Target) : PropertyDelegate<CommandList, Target>(simple()) {
    private var value: Target? = null

    /**
     * A stored non-null value wins; otherwise getter runs and its result goes into value even for
     * POJO owners, so a null result is recomputed on every read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: CommandList, property: KProperty<*>): Target =
            (if (thisRef is POJO) getPojo<Any>(thisRef, property) as Target? else value)
                    ?: getter().also { value = it }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: CommandList, property: KProperty<*>, value: Target) {
        if (thisRef is POJO) {
            (thisRef.map as MutableMap<String, Target>)[property.name] = value
            thisRef.provide(property)
        } else {
            this.value = value
        }
    }
}
