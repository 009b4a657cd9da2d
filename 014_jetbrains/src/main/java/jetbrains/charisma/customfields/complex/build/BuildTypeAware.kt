/*
 * Connects build fields to the generic custom field layer. Raw entities are wrapped as build
 * project fields or build defaults. The class names the two build field types it handles. An
 * issue's field gets its single or multi wrapper according to the field's type.
 */
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.persistence.customfields.CustomFieldDefaults
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class BuildTypeAware : CustomFieldTypeAware {
    override fun wrapProjectCustomField(value: Entity): ProjectCustomField {
        return XodusDatabase.wrap(BuildProjectCustomField::class.java, value)
    }

    override fun wrapDefaults(value: Entity): CustomFieldDefaults {
        return XodusDatabase.wrap(BuildBundleCustomFieldDefaults::class.java, value)
    }

    /**
     * Exactly two types are listed, in the order single then multi.
     */
    override fun getSupportedCustomFieldTypes(): Collection<CustomFieldType<*, *>> {
        return listOf(
            singleBuildFieldType,
            multiBuildFieldType
        )
    }

    /**
     * The !! throws NullPointerException when the project field has no field. A field whose type
     * reports isMultiValue gets MultiBuildIssueCustomField. Any other field gets
     * SingleBuildIssueCustomField.
     */
    override fun wrapIssueCustomField(issue: Issue, pcf: ProjectCustomField): IssueCustomField {
        val field = pcf.field!!
        return if (field.fieldType.isMultiValue)
            MultiBuildIssueCustomField(issue, pcf)
        else
            SingleBuildIssueCustomField(issue, pcf)
    }
}
