package jetbrains.charisma.customfields.simple.common.persistence

import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.youtrack.api.parser.IFieldValue

/**
 * Orders values of a simple (number) field by the values themselves, so 9 comes before 10; the
 * empty value comes before all others. Values that are not simple field values fall back to their
 * names.
 */
object SimpleIssueFieldValueComparator : Comparator<IFieldValue<*>> {
    override fun compare(first: IFieldValue<*>, second: IFieldValue<*>): Int {
        val firstEmpty = first is EmptyCustomFieldValue
        val secondEmpty = second is EmptyCustomFieldValue
        if (firstEmpty || secondEmpty) {
            return if (firstEmpty && secondEmpty) 0 else if (firstEmpty) -1 else 1
        }
        if (first is SimpleIssueFieldValue<*> && second is SimpleIssueFieldValue<*>) {
            val a = first.fieldValue
            val b = second.fieldValue
            if (a is Comparable<*> && b != null && a.javaClass == b.javaClass) {
                @Suppress("UNCHECKED_CAST")
                return (a as Comparable<Any>).compareTo(b)
            }
        }
        return first.name.compareTo(second.name)
    }
}
