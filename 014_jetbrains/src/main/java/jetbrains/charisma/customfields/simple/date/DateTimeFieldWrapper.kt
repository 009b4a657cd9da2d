/*
 * Turns edited text into a date-and-time value: null clears the field, and any other text is
 * parsed with the user's format.
 */
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.simple.common.StringBasedFieldWrapper
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity

open class DateTimeFieldWrapper(issue: IssueContainer, field: Entity, type: CustomFieldType<*, *>) : StringBasedFieldWrapper<Long>(issue, field, type) {
    override fun setValueString(value: String?) {
        if (value == null) {
            fieldValue = value
        } else {
            // Fails with a cast error if the type's renderer is not a DateTimeValueRenderer. Parse
            // errors propagate as ValueParseException.
            fieldValue = (valueRenderer as DateTimeValueRenderer).parseValue(value)
        }
    }
}
