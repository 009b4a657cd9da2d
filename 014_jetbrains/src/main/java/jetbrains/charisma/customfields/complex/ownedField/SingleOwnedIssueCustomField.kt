/*
 * Issue-level single-value owned field whose value is typed as OwnedBundleElement.
 */
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import kotlin.reflect.KClass

/**
 * Both arguments default to null, so it can be built without an issue or project field.
 */
open class SingleOwnedIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null)
    : DatabaseSingleValueIssueCustomField<OwnedBundleElement>(issue, pcf) {
    override val valueClass: KClass<OwnedBundleElement> get() {
        return OwnedBundleElement::class
    }
}
