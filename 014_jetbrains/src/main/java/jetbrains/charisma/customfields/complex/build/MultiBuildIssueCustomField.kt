/*
 * An issue custom field stored in the database that holds several BuildBundleElement values, as
 * fixed by valueClass; the issue and project field both default to null.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.common.DatabaseMultiValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue

import kotlin.reflect.KClass

open class MultiBuildIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) :
        DatabaseMultiValueIssueCustomField<BuildBundleElement>(issue, pcf) {
    override val valueClass: KClass<BuildBundleElement>
        get() = BuildBundleElement::class
}
