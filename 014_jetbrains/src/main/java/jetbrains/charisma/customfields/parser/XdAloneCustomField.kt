/*
 * Provides a base for custom-field parser fields that act for several custom field prototypes
 * together. Subclasses supply the field type, map a parsed value to its prototype entities, and
 * build per-prototype issue queries. Prototypes are always narrowed to those available in the
 * current context. Filtering unions the per-prototype queries, while in-memory matching succeeds
 * if any prototype matches. EmptyCustomFieldValue is handled as a special case in id lookup and
 * acceptance.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd

abstract class XdAloneCustomField<T : XdEntity>(name: String, private val treeKeyList: Iterable<String>) : BaseCustomField(name) {
    override fun getTreeKeys(): Iterable<String> = treeKeyList

    protected abstract val customFieldType: CustomFieldType<*, *>

    /**
     * A regular value yields the ids of its context prototypes, an EmptyCustomFieldValue yields
     * its own prototype id, and anything else yields no ids.
     */
    override fun getIdsForFieldValue(value: IFieldValue<*>, context: IContext): Iterable<String> {
        val filterField = getBaseFieldValue(value)
        if (filterField != null) {
            return getPrototypes(value, context).map { it.id }
        }
        if (value is EmptyCustomFieldValue) {
            return listOf((value.fieldValue as XdProjectCustomField).prototype.id)
        }
        return emptyList()
    }

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        // Empty values are checked against the projects through the overload that takes the
        // project custom field.
        if (value is EmptyCustomFieldValue) {
            val customField = value.fieldValue as XdProjectCustomField
            return acceptsFieldValue(projects, customField)
        }
        return super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        val filterCreator = getBaseFieldValue(filterField)
        if (filterCreator != null) {
            // The fold starts from an empty issue query, so a value with no context prototypes
            // matches no issues; two prototypes give the union of both queries.
            return getPrototypes(filterCreator, context).fold(XdIssue.emptyQuery()) { a, it -> a union filterIssues(it, filterCreator.fieldValue) }.entityIterable
        }
        return super.filter(filterField, context, me)
    }

    protected abstract fun filterIssues(it: XdCustomFieldPrototype, value: T?): XdQuery<XdIssue>

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        val field = getBaseFieldValue(filterField)
        if (field != null) {
            // Because || short-circuits, the remaining prototypes are not checked once one
            // matches; with no prototypes the result is false.
            return getPrototypes(field, context).fold(false) { a, it -> a || matchesIssue(issue, it, field.fieldValue) }
        }
        return super<BaseCustomField>.matchesIssue(issue, filterField, context, me)
    }

    /**
     * The prototype id is used as the name of the issue association that stores the field value.
     */
    protected fun matchesIssue(issue: Entity, it: XdCustomFieldPrototype, value: T): Boolean {
        val modelMetaData = transientEntityStore.modelMetaData
        val md = modelMetaData?.getEntityMetaData(XdIssue.entityType)
        // If the issue entity has no metadata, or no association with that name, the issue does
        // not match.
        if (md == null) {
            return false
        }
        val linkName = it.id
        val endMetaData = md.getAssociationEndMetaData(linkName)
        if (endMetaData == null) {
            return false
        }
        // A multi-valued association is read as user groups and checked for membership; a single
        // one is compared by entity.
        if (endMetaData.getCardinality().isMultiple) {
            val userGroups: XdQuery<XdUserGroup> = issue.getLinks(linkName).asQuery(XdUserGroup)
            return value in userGroups
        } else {
            return issue.getLink(linkName) == value.entity
        }
    }

    /**
     * Shorthand that always asks for the sorted result.
     */
    fun getReadPermittedProjectCustomFields(value: IFieldValue<*>, ctx: IContext) = getReadPermittedProjectCustomFields(value, true, ctx)

    abstract fun getReadPermittedProjectCustomFields(value: IFieldValue<*>, sorted: Boolean, ctx: IContext): Iterable<Entity>?

    private fun getPrototypes(value: IFieldValue<*>, context: IContext): Iterable<XdCustomFieldPrototype> {
        // intersect keeps the subclass's prototypes that also appear among the context's
        // prototypes, then converts each to its XdCustomFieldPrototype wrapper.
        return getPrototypes(value).intersect(context.allCustomFieldPrototypes.toSet()).map { it.toXd<XdCustomFieldPrototype>() }
    }

    protected abstract fun getPrototypes(value: IFieldValue<*>): Set<Entity>

    /**
     * A null result means the value is not one of this field's own values, so callers fall back to
     * the base class or to the empty-value case.
     */
    protected abstract fun getBaseFieldValue(filterField: IFieldValue<*>): BaseFieldValue<T>?
}
