/*
 * Turns a parsed date literal, whose fields may be partly unset, into a search period with lower
 * and upper bounds and a reference date. The seven values run from millis up to year and pair by
 * index with the companion's field types. A value equal to UNDEFINED_DATE_VALUE marks a field as
 * unset. createDateTime builds each result from the current moment, and the two bounds differ only
 * in whether unset lower fields go to their minimum or their maximum. The reference date is the
 * same instant as the lower bound.
 */
package jetbrains.youtrack.search.date

import java.util.TimeZone

import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.smartui.parser.date.AbstractDatePeriod
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.mps.parser.runtime.prefixTree.DateLiteral
import jetbrains.youtrack.api.l10n.localizer

import org.joda.time.DateTime
import org.joda.time.DateTimeFieldType

class DateLiteralPeriod(private val data: DateLiteral) : AbstractDatePeriod() {
    /**
     * Index 0 (millis) is always unset, so millis is aligned whenever any other field is set;
     * equals and hashCode look only at this array.
     */
    private val values = intArrayOf(
            UNDEFINED_DATE_VALUE.toInt(), data.second, data.minute,
            data.hour, data.day, data.month, data.year)

    override fun getName(zone: TimeZone): String = data.getSuggestion(zone)

    override fun getDescription(): String {
            val format = data.format
            val f = dateFieldService.getLocalizedFormatPresentation(format)
            val node = data.node
            return if (node.isTime) {
                localizer.localizedMsgInServerLocale("DateLiteralPeriod.time_{0}", f)
            } else {
                localizer.localizedMsgInServerLocale("DateLiteralPeriod.date_{0}", f)
            }
        }

    override fun getFrom(): Long? = DateTimeOperations.convert(createDateTime { it.withMinimumValue() })

    override fun getTo(): Long? = DateTimeOperations.convert(createDateTime { it.withMaximumValue() })

    override fun getReferenceDate(): DateTime = createDateTime { it.withMinimumValue() }

    // Walks from year down to millis: set fields are applied, unset fields below a set one are aligned.
    private fun createDateTime(align: (DateTime.Property) -> DateTime): DateTime {
        var result = getNowInCurrentUserTimeZone()
        var skippedUpper = false
        // Fields above the first set one keep the current value: with only month 3 set, the year
        // stays the current year and day through millis are aligned, so from is the start of March
        // and to is its last millisecond.
        for (i in values.indices.reversed()) {
            if (values[i] != UNDEFINED_DATE_VALUE.toInt()) {
                skippedUpper = true
                result = result.withField(fields[i], values[i])

            } else {
                if (skippedUpper) {
                    val prop = result.property(fields[i])
                    result = prop.let(align)
                }
            }
        }
        return result
    }

    override fun hashCode(): Int {
        var hash = 0
        for (value in values) {
            hash = hash xor value
        }
        return hash
    }

    override fun equals(other: Any?): Boolean {
        return other is DateLiteralPeriod && values.indices.none { values[it] != other.values[it] }
    }

    companion object {
        private val fields = arrayOf(
                DateTimeFieldType.millisOfSecond(),
                DateTimeFieldType.secondOfMinute(),
                DateTimeFieldType.minuteOfHour(),
                DateTimeFieldType.hourOfDay(),
                DateTimeFieldType.dayOfMonth(),
                DateTimeFieldType.monthOfYear(),
                DateTimeFieldType.year()
        )
        private val UNDEFINED_DATE_VALUE: Byte = -1
    }
}
