/*
 * An issue's multi-value owned-field value held in the database; valueClass tells the base class
 * that each value is an OwnedBundleElement, and both constructor arguments default to null.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.common.DatabaseMultiValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue

import kotlin.reflect.KClass

open class MultiOwnedIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) : DatabaseMultiValueIssueCustomField<OwnedBundleElement>(issue, pcf) {

    override val valueClass: KClass<OwnedBundleElement> get() {
        return OwnedBundleElement::class
    }
}
