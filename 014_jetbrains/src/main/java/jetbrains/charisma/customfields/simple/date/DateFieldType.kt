/*
 * Spring service for the calendar-date custom field type, with value type "instant". Every write
 * through setValue or setDateValue is reduced to a fixed time of day in UTC, so two values on the
 * same calendar day are stored as the same number.
 */
package jetbrains.charisma.customfields.simple.date

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.springframework.stereotype.Service

@Service(value = "dateFieldType")
open class DateFieldType : AbstractDateFieldType() {

    /**
     * Runs after injection and fills in the type's name, localized name key and its desktop and
     * mobile editors.
     */
    @PostConstruct
    fun setup() {
        name = "date"
        namePresentation = "youtrack.customfieldtype.date"
        editor = "DateEditor"
        editorMobile = "DateEditorMobile"
    }

    override fun getValueType(): String = "instant"
    override fun getValueRenderer(nullValueText: String): DateValueRenderer = DateValueRenderer(nullValueText, dateFormatters)
    override fun getFieldWrapper(i: IssueContainer?, field: Entity?): CustomFieldWrapper<Entity, Long> = DateFieldWrapper(i, field, this)

    override fun setValue(e: Entity, prototype: Entity, value: Long?) {
        super.setValue(e, prototype, normalize(value))
    }

    // Dates are stored as noon UTC of the given day
    private fun normalize(value: Long?): Long? {
        return value?.let {
            // The time is set in the JVM default zone first, then the fields are kept while the
            // zone becomes UTC. For example, 18:30 local time on some day becomes 12:00 UTC on
            // that same calendar day.
            DateTime(it).withTime(12, 0, 0, 0).withZoneRetainFields(DateTimeZone.UTC).millis
        }
    }

    /**
     * Keeps the DateTime's calendar fields, moves them to UTC at noon, and passes the result
     * through setValue, which normalizes it once more.
     */
    override fun setDateValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: DateTime?) {
        setValue(issue.entity, prototype.entity,
                value?.withZoneRetainFields(DateTimeZone.UTC)?.withTime(12, 0, 0, 0)?.millis)
    }
}
