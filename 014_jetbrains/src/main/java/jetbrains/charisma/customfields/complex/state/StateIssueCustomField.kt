/*
 * Single-valued issue custom field holding a StateBundleElement; it hands the issue and project
 * field to the database-backed base class and reports StateBundleElement as its value class.
 */
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue

import kotlin.reflect.KClass

class StateIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null)
    : DatabaseSingleValueIssueCustomField<StateBundleElement>(issue, pcf) {
    override val valueClass: KClass<StateBundleElement> get() {
        return StateBundleElement::class
    }
}
