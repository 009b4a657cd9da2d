/*
 * Issue custom field whose raw value setter takes a Long as epoch milliseconds and stores it as a
 * UTC date through the date field type. Any other value goes to the inherited setter, and reads
 * always use the inherited getter.
 */
package jetbrains.charisma.customfields.simple.integer

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleIssueCustomField
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

open class DateIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : SimpleIssueCustomField(issue, pcf) {
    override var rawValue: Any?
        get() = super.rawValue
        set(value) {
        // A Long is read as milliseconds since the epoch in UTC. Both the issue and the project
        // custom field must be set, or the !! throws.
        if (value is Long) {
            @Suppress("UNCHECKED_CAST")
            dateFieldType.setDateValue(issue!!.xdEntity, (projectCustomField!!.entity.toXd() as XdProjectCustomField).prototype, DateTime(value, DateTimeZone.UTC))
        } else super.rawValue = value
    }
}
