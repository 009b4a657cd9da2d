/*
 * Lets the query parser filter issues by a bundle value when the value's field is not fixed to one
 * prototype. Values that are BundleCustomFieldValue are narrowed by getBaseFieldValue; other
 * values go to the parent class or give empty results. From the value's bundle, security supplies
 * the project custom fields or prototypes that the current user may access. acceptsFieldValue
 * walks those project fields to test the given projects. filterIssues then matches issues whose
 * link, named by a prototype's id, points to the value.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.parser.XdAloneCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IContext.Activity
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

open class ParserAloneBundleField<T : XdField>(override val customFieldType: BundleCustomFieldType<*>) : XdAloneCustomField<T>(customFieldType.key, customFieldType.treeKeys) {
    // Accepted if the field is readable in one of the given projects, or if no projects are given
    override fun acceptsFieldValue(context: IContext, activity: Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        // Other kinds of values keep the parent class's rule.
        if (value !is BundleCustomFieldValue) {
            return super.acceptsFieldValue(context, activity, projects, value)
        }
        // Passing false selects the unsorted read level. Each result is a project custom field, so
        // its project can be compared with the caller's projects.
        for (prototype in getReadPermittedProjectCustomFields(value, false, context)) {
            val ucf = prototype.toXd<XdProjectCustomField>().project
            // With projects [A] and a readable field only in project B, the loop ends and the
            // method returns false.
            if (projects == null || projects.isEmpty() || projects.contains(ucf.entity)) {
                return true
            }
        }
        // Also reached when the value has no bundle, because the lookup then yields an empty list.
        return false
    }

    /**
     * The safe cast yields null for any other value type, and every caller here then returns an
     * empty result.
     */
    override fun getBaseFieldValue(filterField: IFieldValue<*>): BaseFieldValue<T>? {
        val bundleValue = filterField as? BundleCustomFieldValue
        // Only the outer type is checked at runtime; T is not checked.
        @Suppress("UNCHECKED_CAST")
        return bundleValue as BaseFieldValue<T>?
    }

    override fun getPrototypes(value: IFieldValue<*>): Set<Entity> {
        val fieldValue = getBaseFieldValue(value)
        return fieldValue?.let {
            val bundle = it.getFieldValue().bundle
            if (bundle != null) {
                // Uses SECURITY_LEVEL rather than the read levels chosen in
                // getReadPermittedProjectCustomFields. toSet removes duplicate prototypes.
                security.getPermittedProjectCustomFieldPrototypes(currentUser.get(), bundle.entity, SECURITY_LEVEL).toSet()
            } else {
                emptySet<Entity>()
            }
        } ?: emptySet()
    }

    /**
     * The link name is the prototype's id, so this builds one issue query per prototype. The
     * value's entity is the link target.
     */
    override fun filterIssues(it: XdCustomFieldPrototype, value: T?): XdQuery<XdIssue> {
        return XdIssue.query(LinkEqual(it.id, value?.entity))
    }

    override fun getReadPermittedProjectCustomFields(value: IFieldValue<*>, sorted: Boolean, ctx: IContext): Iterable<Entity> {
        val fieldValue = getBaseFieldValue(value)
        return fieldValue?.let {
            val bundle = it.getFieldValue().bundle
            if (bundle != null) {
                // The sorted flag only chooses between the sorted and unsorted read levels. The
                // bundle entity limits the result to fields that use it.
                security.getPermittedProjectCustomFields(currentUser.get(), bundle.entity, if (sorted) CustomFieldsAccess.SORTED_READ else CustomFieldsAccess.UNSORTED_READ)
            } else {
                emptyList()
            }
        } ?: emptyList()
    }

    companion object {
        /**
         * Access level shared by getPrototypes.
         */
        private val SECURITY_LEVEL = CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED
    }
}
