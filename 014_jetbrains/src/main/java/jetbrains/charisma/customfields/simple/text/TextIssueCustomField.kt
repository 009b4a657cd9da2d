/*
 * Exposes a text issue custom field whose stored value is read and written as a nullable string,
 * with a checkbox list derived from that same text. An update that carries checkboxes changes only
 * the checkboxes, and only if any value sent with it matches the current one. Every other update
 * goes through the parent class.
 */
package jetbrains.charisma.customfields.simple.text

import javax.ws.rs.ClientErrorException
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.simple.common.SimpleIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.CheckBox
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.checkboxes
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import kotlin.reflect.KMutableProperty1

public class TextIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : SimpleIssueCustomField(issue, pcf) {

    // The checkbox writer skips a null text, so the nullable text property is passed as it is.
    @Suppress("UNCHECKED_CAST")
    public var checkboxes: List<CheckBox>? by checkboxes(TextIssueCustomField::text as KMutableProperty1<TextIssueCustomField, String>)

    var text: String?
        get() = value as String?
        set(value) {
            this.value = value
        }

    override fun updateFrom(that: Entity) {
        if (that !is TextIssueCustomField || !that.provides(TextIssueCustomField::checkboxes)) {
            super.updateFrom(that)
        } else {
            // Sending checkboxes with a different value is refused with 409 Conflict, so neither
            // the value nor the checkboxes change.
            if (that.provides(TextIssueCustomField::value) && that.value != this.value) {
                throw ClientErrorException(Response.Status.CONFLICT)
            } else {
                this.apply(that, TextIssueCustomField::checkboxes)
            }
        }
    }
}
