/*
 * Wraps a NamedDatePeriod as a field value that reports itself as unintersectable. Its companion
 * looks up the keyword value registered for a period in the "DATE_PERIOD" tree.
 */
package jetbrains.youtrack.search.date

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.youtrack.api.parser.IFieldValue

class NamedDatePeriodFieldValue(period: NamedDatePeriod) : DatePeriodFieldValue<NamedDatePeriod>(period) {

    override fun isUnintersectable(): Boolean {
        return true
    }

    companion object {
        /**
         * Searches by the period's name, fetched with a null locale, and restricts the match to
         * this class; it may return null.
         */
        fun findKeyWord(value: NamedDatePeriod): IFieldValue<*>? {
            return FieldValueUtil.findKeyWord<NamedDatePeriod>(prefixTrees,
                    NamedDatePeriodFieldValue::class.java,
                    value.getName(null),
                    "DATE_PERIOD", value)
        }
    }
}
