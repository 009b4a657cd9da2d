/*
 * Spring service for the date-and-time custom field type, with value type "dateTime". Unlike
 * DateFieldType, it stores the exact instant and edits values as strings, which
 * DateTimeFieldWrapper parses through DateTimeValueRenderer.
 */
package jetbrains.charisma.customfields.simple.date

import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.IssueContainer
import jetbrains.charisma.plugins.CustomFieldWrapper
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import org.joda.time.DateTime
import org.springframework.stereotype.Service

@Service(value = "dateTimeFieldType")
open class DateTimeFieldType : AbstractDateFieldType() {

    /**
     * Fills in the name, localized name and string-based editors once the bean is built.
     */
    @PostConstruct
    fun setup() {
        name = "date and time"
        namePresentation = Localization.dateTimeName
        editor = "StringBasedValueEditor"
        editorMobile = "StringBasedEditorMobile"
    }

    override fun getValueType(): String = "dateTime"
    override fun getValueRenderer(nullValueText: String): DateTimeValueRenderer = DateTimeValueRenderer(nullValueText, dateFormatters)
    override fun getFieldWrapper(i: IssueContainer, field: Entity): CustomFieldWrapper<Entity, Long> = DateTimeFieldWrapper(i, field, this)

    /**
     * Stores the instant's milliseconds without rounding; a null DateTime stores null.
     */
    override fun setDateValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: DateTime?) {
        setValue(issue.entity, prototype.entity, value?.millis)
    }
}
