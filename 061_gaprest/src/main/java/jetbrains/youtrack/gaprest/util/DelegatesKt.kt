/*
 * Builds a property delegate that holds no value itself. Each read calls receiver() afresh and
 * applies getter to the result. Each write calls receiver() again and passes the value to setter,
 * so the backing object may differ between accesses.
 */
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.simple

import kotlin.reflect.KProperty

fun <Type: Base, Base: DelegateProvider<Base>, Target, Receiver> Type.delegateTo(
        getter: Receiver.() -> Target,
        setter: Receiver.(Target) -> Unit,
        receiver: () -> Receiver
): Delegate<Type, Target> = doCreateDelegate {
    object : PropertyDelegate<Type, Target>(simple()) {
        override fun getValue(thisRef: Type, property: KProperty<*>): Target = receiver().getter()
        override fun setValue(thisRef: Type, property: KProperty<*>, value: Target) = receiver().setter(value)
    }
}
