package jetbrains.charisma.customfields.complex.common

import java.util.Comparator
import jetbrains.charisma.customfields.complex.common.parser.BundleCustomFieldValue
import jetbrains.charisma.customfields.persistence.fields.XdField

class FieldValueComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        if (a === b) return 0
        if (a is BundleCustomFieldValue<*> && b is BundleCustomFieldValue<*>) {
            val vA = a.fieldValue as XdField
            val vB = b.fieldValue as XdField
            // Lower ordinal sorts first, and equal ordinals fall back to name ignoring case.
            var result = vA.ordinal - vB.ordinal
            if (result == 0)
                result = vA.name.compareTo(vB.name, ignoreCase = true)
            return result
        }
        // Bundle values sort before other values.
        if (a is BundleCustomFieldValue<*>) return -1
        if (b is BundleCustomFieldValue<*>) return 1
        // Pairs of non-bundle values count as equal, so a stable sort keeps their
        // order.
        return 0
    }
}
