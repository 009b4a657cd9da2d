package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.common.DatabaseMultiValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue

import kotlin.reflect.KClass

/**
 * Issue-level view of a multi-value enum field. The database-backed base class does the storage,
 * and valueClass tells it the elements are EnumBundleElement. Both constructor arguments default
 * to null.
 */
open class MultiEnumIssueCustomField(
        issue: Issue? = null,
        pcf: ProjectCustomField? = null
) : DatabaseMultiValueIssueCustomField<EnumBundleElement>(issue, pcf) {
    override val valueClass: KClass<EnumBundleElement>
        get() = EnumBundleElement::class
}
