/*
 * An issue custom field stored in the database that holds one BuildBundleElement value, as fixed
 * by valueClass; the issue and project field both default to null.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue

import kotlin.reflect.KClass

open class SingleBuildIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) :
        DatabaseSingleValueIssueCustomField<BuildBundleElement>(issue, pcf) {
    override val valueClass: KClass<BuildBundleElement>
        get() = BuildBundleElement::class
}
