package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * Adding and removing a value of a field that holds one value at most.
 */
object SingleValueTypeUtil {
    /**
     * The value replaces whatever the field held in the issue.
     */
    @JvmStatic
    fun addValue(issue: Entity, prototype: Entity, value: Any?) {
        impl(prototype).setValue(issue, value, prototype)
    }

    /**
     * The field is cleared only when it holds that very value; otherwise nothing changes.
     */
    @JvmStatic
    fun removeValue(issue: Entity, prototype: Entity, value: Any?) {
        val impl = impl(prototype)
        if (impl.getValue(issue, prototype) == value) {
            impl.setValue(issue, null, prototype)
        }
    }

    private fun impl(prototype: Entity) =
            DnqUtils.getPersistentClassInstance<CustomFieldPrototypeImpl>(prototype, "CustomFieldPrototype") as CustomFieldPrototypeImpl
}
