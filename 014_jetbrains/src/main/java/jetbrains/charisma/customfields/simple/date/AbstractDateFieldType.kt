/*
 * Base for custom field types whose values are Long millisecond timestamps; the date and
 * date-and-time types both extend it. It builds a query-parser installer for ParserDateField,
 * parses stored strings into Longs, and decides whether a value may be assigned. Subclasses supply
 * setDateValue, which turns a DateTime into the Long they pass to setValue.
 */
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.complex.common.parser.CustomFieldKeyWordInstaller
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.persistence.SimpleComparableCustomFieldType
import jetbrains.charisma.date.DateTimeFormatters
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldInstaller
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired

abstract class AbstractDateFieldType : SimpleComparableCustomFieldType<Long>() {

    /**
     * Injected by Spring; subclasses hand it to the value renderers they create.
     */
    @Autowired lateinit var dateFormatters: DateTimeFormatters

    override fun convertNumericValue(value: Number): Long = value.toLong()

    override fun createInstaller(): CustomFieldInstaller =
            object : CustomFieldKeyWordInstaller<ParserDateField>(this@AbstractDateFieldType) {
                override fun toField(entity: XdCustomFieldPrototype): ParserDateField =
                        ParserDateField(entity)
            }

    /**
     * Parses a decimal millisecond string: "1500" gives 1500, while "abc" or null gives null
     * instead of throwing.
     */
    override fun createValueFromString(value: String?): Long? {
        try {
            return value?.toLong()
        } catch (e: NumberFormatException) {
            return null
        }
    }

    /**
     * This is the primitive long class, not the boxed java.lang.Long.
     */
    override fun getValueClass(): Class<*> = java.lang.Long.TYPE

    abstract fun setDateValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: DateTime?)

    /**
     * A null value passes only when the superclass allows it and the issue's project field is
     * marked canBeEmpty. A missing project field, or any other non-Long value, falls through to
     * false.
     */
    override fun canSetValue(issue: Entity, prototype: Entity, value: Any?): Boolean {
        val xdPrototype = prototype.toXd<XdCustomFieldPrototype>()
        if (super.canSetValue(issue, prototype, value)) {
            if (value == null) {
                if (xdPrototype.getProjectCustomField(issue.toXd<XdIssue>().project)?.canBeEmpty == true) {
                    return true
                }
            }
            if (value !is Long) {
                return false
            }
            return true
        }
        return false
    }
}
