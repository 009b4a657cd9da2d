/*
 * Contract for single-valued issue custom fields, with a default check that rejects empty values
 * on fields that may not be empty.
 */
package jetbrains.charisma.customfields.common

import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.workflow.exceptions.FieldRequiredException

interface SingleValueIssueCustomField<ValueType> {
    val value: ValueType?

    fun checkNotEmptyValue(issueField: IssueCustomField, v: Any?) {
        val pcf = issueField.projectCustomField!!
        val prototype = pcf.field!!
        // A whitespace-only string such as "  " counts as empty, just like null.
        if (!pcf.canBeEmpty && (v == null || v is String && v.trim().isEmpty())) {
            throw FieldRequiredException(issueField.issue!!.entity, "@jetbrains/required-custom-fields-feature", prototype.mpsClass.getNamePresentation(prototype.entity))
        }
    }
}
