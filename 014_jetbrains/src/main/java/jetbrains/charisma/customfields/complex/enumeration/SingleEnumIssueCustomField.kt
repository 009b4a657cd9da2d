package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistent.Issue

import kotlin.reflect.KClass

/**
 * Issue-level view of a single-value enum field. The database-backed base class does the storage,
 * and valueClass tells it the value is an EnumBundleElement. Both constructor arguments default to
 * null.
 */
open class SingleEnumIssueCustomField(issue: Issue? = null, pcf: ProjectCustomField? = null) :
        DatabaseSingleValueIssueCustomField<EnumBundleElement>(issue, pcf) {

    override val valueClass: KClass<EnumBundleElement>
        get() = EnumBundleElement::class
}
