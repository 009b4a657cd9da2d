/*
 * Defines how a search query treats a stand-alone group value, such as "GROUP: x", when it is not
 * tied to a named field. It extends XdAloneCustomField for XdUserGroup values, and most overrides
 * act only when the value is a GroupFieldValue; any other value falls back to the base class. For
 * filtering, the base result is widened with issues whose by, commented-by or visible-to field
 * matches the group, and per-issue matching mirrors that with an OR over the same three fields.
 * Prototype and field lookups are limited to group-typed project custom fields the current user
 * may read.
 */
package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.customfields.parser.XdAloneCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.union

class ParserAloneGroupField(override val customFieldType: CustomFieldType<*, *>) : XdAloneCustomField<XdUserGroup>("GROUP", ParserGroupField.GROUP_TREES) {

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        // A group value is accepted only when the context reports its group as visible, so a
        // hidden group is rejected without asking the base class.
        return if (value is GroupFieldValue) context.isVisibleGroup((value.fieldValue as XdUserGroup).entity) else super.acceptsFieldValue(context, activity, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        val superIssues = super.filter(filterField, context, me)
        if (filterField is GroupFieldValue) {
            // For a group value, the result is the base filter's issues plus the issues whose
            // by, commented-by or visible-to field matches the group.
            return superIssues.asQuery(XdIssue)
                    .union(filterField.filter(predefinedFieldBy, context, me).asQuery(XdIssue))
                    .union(filterField.filter(predefinedFieldCommentedBy, context, me).asQuery(XdIssue))
                    .union(filterField.filter(predefinedFieldVisibleTo, context, me).asQuery(XdIssue))
                    .entityIterable
        }
        return superIssues
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        // The base result may be null; for a group value it is replaced by a Boolean that is never
        // null.
        var superMatches = super.matchesIssue(issue, filterField, context, me)
        if (filterField is GroupFieldValue) {
            superMatches = conjunctMatches(issue.toXd<XdIssue>(), superMatches, filterField)
        }
        return superMatches
    }

    override fun getBaseFieldValue(filterField: IFieldValue<*>): BaseFieldValue<XdUserGroup>? {
        // Returns null for any value that is not a GroupFieldValue, which makes the two lookups
        // below return empty results.
        return (if (filterField is GroupFieldValue) filterField else null)
    }

    override fun getPrototypes(value: IFieldValue<*>): Set<Entity> {
        getBaseFieldValue(value)
                ?: return emptySet()
        // The read mode includes removed fields, so a query naming a group can still resolve
        // against fields deleted from a project; mapDistinct means a prototype shared by many
        // projects appears once.
        return currentUser.get().toXd<XdUser>().getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED)
                .intersect(XdGroupProjectCustomField.all())
                .mapDistinct(XdProjectCustomField::prototype)
                .entityIterable.toSet()
    }

    override fun getReadPermittedProjectCustomFields(value: IFieldValue<*>, sorted: Boolean, ctx: IContext): Iterable<Entity>? {
        getBaseFieldValue(value)
                ?: return emptyList()
        // The sorted flag only picks between sorted and unsorted read modes; unlike getPrototypes,
        // removed fields are not included here.
        return currentUser.get().toXd<XdUser>().getPermittedProjectCustomFields(if (sorted) Security.CustomFieldsAccess.SORTED_READ else Security.CustomFieldsAccess.UNSORTED_READ)
                .intersect(XdGroupProjectCustomField.all())
                .entityIterable
    }

    /**
     * Despite its name this is an OR: the issue matches if the base check was true or any one of
     * by, commented-by or visible-to matches. A null or false base result falls through to those
     * three checks.
     */
    private fun conjunctMatches(issue: XdIssue, matches: Boolean?, groupFilterCreator: GroupFieldValue): Boolean {
        if (matches == true) return true

        if (GroupFieldValue.matchesIssue(issue, predefinedFieldBy, groupFilterCreator) == true) return true
        if (GroupFieldValue.matchesIssue(issue, predefinedFieldCommentedBy, groupFilterCreator) == true) return true
        return GroupFieldValue.matchesIssue(issue, predefinedFieldVisibleTo, groupFilterCreator) == true
    }

    override fun filterIssues(it: XdCustomFieldPrototype, value: XdUserGroup?): XdQuery<XdIssue> {
        // Runs the single-group field type's filter over all issues for this prototype; a null
        // group passes a null entity through unchanged.
        return singleGroupFieldType.filterIssues(XdIssue.all().entityIterable, it.entity, value?.entity)
                .asQuery(XdIssue)
    }
}
