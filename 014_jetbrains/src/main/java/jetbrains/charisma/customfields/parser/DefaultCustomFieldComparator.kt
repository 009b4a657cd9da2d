package jetbrains.charisma.customfields.parser

import jetbrains.youtrack.api.parser.IFieldValue
import org.springframework.stereotype.Component

@Component("baseCustomFieldValueComparator")
open class DefaultCustomFieldComparator : Comparator<IFieldValue<*>?> {
    // Null and empty values sort before all others; the rest are ordered by name
    override fun compare(first: IFieldValue<*>?, second: IFieldValue<*>?): Int {
        // For example, compare(null, empty) is 0 and compare(empty, a named value) is -1.
        val secondEmpty = (second == null) || (second is EmptyCustomFieldValue)
        return if (first == null || (first is EmptyCustomFieldValue)) if (secondEmpty) 0 else -1 else if (secondEmpty) 1 else first.name.compareTo(second!!.name)
    }
}
