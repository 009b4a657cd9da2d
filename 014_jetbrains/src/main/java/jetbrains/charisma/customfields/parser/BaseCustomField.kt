/*
 * Base class for query-parser fields backed by custom fields. It gives every subclass one
 * presentation alias, a fixed ordinal, single-value behavior and handling of the "empty" value.
 * Filtering, matching and setting act only when the value is an EmptyCustomFieldValue whose field
 * value is a project custom field. For any other value, filter and matchesIssue return null and
 * setIssueValue returns false. Sorting uses the comparator bean fetched through the service
 * locator.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd

abstract class BaseCustomField @JvmOverloads constructor(private val presentationText: String, mask: Int = PRESENTATION_MASK) : BaseField() {

    /**
     * Starts as a single alias at index 0, built from the presentation text and mask; setAliases
     * replaces the whole list.
     */
    private var aliasList: Iterable<FieldAlias> = listOf(FieldAlias(0, presentationText, mask))

    override fun getPresentation(): String = presentationText

    override fun getAliases(): Iterable<FieldAlias> = aliasList

    protected fun setAliases(aliases: Iterable<FieldAlias>) {
        aliasList = aliases
    }

    override fun getOrdinal(): Int = CUSTOM_FIELD_ORDINAL

    override fun isMultivalue(): Boolean = false

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        return false
    }

    /**
     * True only if the field's project is in projects (a null or empty collection admits any
     * project) and the current user's permitted project custom fields for this prototype, removed
     * ones included, contain this field.
     */
    protected fun acceptsFieldValue(projects: Collection<Entity>?, projectCustomField: XdProjectCustomField): Boolean {
        val project = projectCustomField.project.entity

        if (projects == null || projects.isEmpty() || projects.contains(project)) {
            val projectCustomFields = security.getPermittedProjectCustomFields(currentUser.get(),
                    Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED,
                    projectCustomField.prototype.entity)

            if (projectCustomFields.contains(projectCustomField.entity)) {
                return true
            }
        }

        return false
    }

    protected fun filterEmptyField(issues: XdQuery<XdIssue>, prototype: XdCustomFieldPrototype): XdQuery<XdIssue> =
            prototype.type.filterIssues(issues.entityIterable, prototype.entity, null).asQuery(XdIssue)

    protected fun matchesEmptyField(issue: XdIssue, prototype: XdCustomFieldPrototype): Boolean =
            prototype.type.getValues(issue.entity, prototype.entity).isEmpty()

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is EmptyCustomFieldValue) {
            val field = filterField.fieldValue as XdProjectCustomField
            // Narrows to issues of the field's own project before applying the empty-value filter.
            return filterEmptyField(XdIssue.filter { it.project.eq(field.project) }, field.prototype).entityIterable
        }

        return null
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is EmptyCustomFieldValue) {
            val xdIssue = issue.toXd<XdIssue>()
            val field = filterField.fieldValue as XdProjectCustomField
            // An issue from another project never matches, even when it has no value for the
            // prototype.
            return field.project == xdIssue.project && matchesEmptyField(xdIssue, field.prototype)
        }
        return null
    }

    override fun setIssueValue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        if (filterField is EmptyCustomFieldValue) {
            val field = filterField.fieldValue as XdProjectCustomField
            val xdIssue = issue.toXd<XdIssue>()
            // Clears the value by setting null only for issues in the field's project; an issue
            // from another project is left unchanged and false is returned.
            if (field.project == xdIssue.project) {
                val prototype = field.prototype
                prototype.setValue(xdIssue, null)
                return true
            }
        }
        return false
    }

    override fun getFieldValuesComparator(): Comparator<IFieldValue<*>?> {
        return baseCustomFieldValueComparator
    }

    companion object {

        /**
         * Shared by every subclass through getOrdinal.
         */
        private val CUSTOM_FIELD_ORDINAL = 2700

        private val PRESENTATION_MASK: Int = AliasFlag.toMask(AliasFlag.PRESENTATION)
    }
}
