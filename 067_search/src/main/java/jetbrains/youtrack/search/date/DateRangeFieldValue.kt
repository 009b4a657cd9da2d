/*
 * Represents a date range whose end name is optional, keeping the start as a long. The display
 * text is the plain name, or "name .. end" when an end is present. Equality adds the end name to
 * the base comparison, and the hash is taken from the start alone.
 */
package jetbrains.youtrack.search.date

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.parser.IField

class DateRangeFieldValue(val start: Long, value: String, private val rangeEnd: String?, description: String)
    : BaseFieldValue<String?>(value, value, description, 0) {

    override fun getDisplayName(filterGroup: IField): String {
        // With name "a" and rangeEnd "b" the result is "a .. b"; with no end it is just "a".
        return if (rangeEnd == null) {
            name
        } else {
            "$name .. $rangeEnd"
        }
    }

    override fun getRangeEndName(): String? {
        return rangeEnd
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false
        val that = other as DateRangeFieldValue
        return rangeEnd == that.rangeEnd
    }

    override fun hashCode(): Int {
        // Folds the high 32 bits of start into the low 32 bits, the same way Long.hashCode does.
        return (start xor (start ushr 32)).toInt()
    }
}
