/*
 * Checks and stores values written to a SimpleIssueCustomField. A write takes the field type from
 * the owner's prototype and refuses numbers above the MAX limit for its value class. It converts
 * numbers for comparable types, then runs the owner's empty check and the type's canSetValue, and
 * only after that stores rawValue. Reads return rawValue unchanged.
 */
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.simple.common.persistence.SimpleComparableCustomFieldType
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.pojo.FieldException
import kotlin.reflect.KProperty

class ValueDelegate(
        private val owner: SimpleIssueCustomField, private val issue: Issue?
) : PropertyDelegate<SimpleIssueCustomField, Any?>(PropertyMetaData()) {
    override fun setValue(thisRef: SimpleIssueCustomField, property: KProperty<*>, value: Any?) {
        val prototype = owner.prototype
        var v = value
        // The prototype must have a field type, or this throws.
        val type = prototype.fieldType.type!!
        if (value is Number) {
            val clazz = type.valueClass
            // reject numbers above the limit known for the field's value class
            val max = MAX[clazz]
            // For a value class equal to Int::class.java, 3000000000 fails because 3.0E9 exceeds
            // Int.MAX_VALUE as a double; value classes absent from MAX get no limit.
            if (max != null && (value as Number).toDouble() > max) {
                throw FieldException("value", SimpleIssueCustomField::class.java, description = Localization.valueTooBig(type.name))
            }
            if (type is SimpleComparableCustomFieldType<*>) {
                v = type.convertNumericValue(value as Number)
            }
        }
        // The check sees the converted value, so the empty rule applies to what would be stored.
        owner.checkNotEmptyValue(thisRef, v)
        // A null issue throws here, so writes need a field bound to an issue.
        if (!type.canSetValue(issue!!.entity, prototype.entity, v)) {
            throw FieldException("value", SimpleIssueCustomField::class.java, description = Localization.incompatibleValue(type.name))
        }

        owner.rawValue = v
    }

    override fun getValue(thisRef: SimpleIssueCustomField, property: KProperty<*>) = owner.rawValue
}

// The largest number a field of each numeric value class can hold; a larger number is refused.
private val MAX: Map<Class<*>, Double> = mapOf(
        Int::class.java to Int.MAX_VALUE.toDouble(),
        Float::class.java to Float.MAX_VALUE.toDouble(),
        Long::class.java to Long.MAX_VALUE.toDouble())
