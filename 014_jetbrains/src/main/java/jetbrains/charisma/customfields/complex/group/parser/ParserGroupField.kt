/*
 * Adapts group-valued custom fields to the query parser. It lists the group keywords used by a set
 * of issues, sorts issues by group name, filters and matches issues by a group value, checks
 * whether a group is visible, and writes a parsed group back to an issue. Subclasses choose the
 * concrete GroupFieldType through groupFieldType, and getUsedValues reads group values through it.
 * Filtering and empty-value detection always go through singleGroupFieldType, whichever subclass
 * is used. Keywords are looked up in the shared prefixTrees, and GROUP_TREES names the trees this
 * field uses.
 */
package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.complex.group.GroupFieldType
import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByLinkProperty
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.toXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

abstract class ParserGroupField(field: XdCustomFieldPrototype) :
    CategorizedCustomField(field) {

    /**
     * Each subclass supplies this. getUsedValues reads the group values of non-empty issues
     * through it.
     */
    protected abstract val groupFieldType: GroupFieldType<*>

    override fun getUsedValues(
        issues: Iterable<Entity>,
        singleProject: Entity?,
        meUser: Entity,
        useMeValue: Boolean
    ): Iterable<IFieldValue<*>>? {
        // These are the issues with no group in this field, found by passing a null value to
        // filterIssues. The result is reused below to exclude them.
        val emptyValueIssues = singleGroupFieldType.filterIssues(
            issues, customFieldPrototype, null
        ).asQuery(XdIssue)
        val emptyValueProjects =
            emptyValueIssues.mapDistinct(XdIssue::project)
        // Issues without a group contribute the empty-value keyword of each readable project field
        val emptyFields = ArrayList<IFieldValue<*>>()
        for (project in emptyValueProjects.asIterable()) {
            val projectField: XdProjectCustomField?
            projectField = prototype.getProjectCustomField(project)
            // A project adds its empty-value keyword only if the field is attached to that project
            // and readable; otherwise the project is skipped.
            val value = if (projectField != null && projectField.isAccessible(Operation.READ))
                EmptyCustomFieldValue.findKeyWord(prefixTrees, projectField)
            else null
            value?.let { emptyFields.add(it) }
        }
        // The issues left after removing the empty ones supply the actual group values.
        val issuesWithValues = issues.asQuery(XdIssue).exclude(emptyValueIssues)
        val values = groupFieldType.selectValues(
            issuesWithValues.entityIterable, customFieldPrototype
        ).asQuery(XdUserGroup)
            .sortedBy(XdUserGroup::name)
        val nonEmptyFields = ArrayList<IFieldValue<*>>()
        for (group in values.asIterable()) {
            // A group with no keyword in the prefix trees is dropped, because findKeyWord returns
            // null for it.
            val value = GroupFieldValue.findKeyWord(prefixTrees, group)
            value?.let { nonEmptyFields.add(it) }
        }
        // Group keywords come first, in name order, and empty-value keywords come last. For
        // example, groups B and A plus one project with empty issues give A, B, then that
        // project's empty keyword.
        return nonEmptyFields + emptyFields
    }

    override fun getTreeKeys(): Iterable<String> {
        return GROUP_TREES
    }

    override fun sort(
        issues: Iterable<Entity>,
        ascDirection: Boolean?
    ): Iterable<Entity> {
        // A null direction sorts ascending.
        val asc = ascDirection ?: true
        val id = prototype.id
        // Order issues by the name of the group linked through this field
        val property = SortByLinkProperty(
            null, XdUserGroup.entityType, XdUserGroup::name.getDBName(XdUserGroup::class.entityType), id, asc
        )
        return issues.asQuery(XdIssue).query(property).entityIterable
    }

    override fun filter(
        filterField: IFieldValue<*>, context: IContext, me: Entity
    ): Iterable<Entity>? {
        // A group value selects the issues whose field holds that group, searched across all
        // issues. Any other kind of value is passed to the parent.
        return if (filterField is GroupFieldValue) {
            singleGroupFieldType.filterIssues(
                XdIssue.all().entityIterable, customFieldPrototype,
                filterField.fieldValue.entity
            )
        } else {
            super.filter(filterField, context, me)
        }
    }

    override fun acceptsFieldValue(
        context: IContext,
        activity: IContext.Activity,
        projects: Collection<Entity>?,
        value: IFieldValue<*>
    ): Boolean {

        // A group value is accepted only when the context can see the group; activity and projects
        // are not consulted for it.
        return if (value is GroupFieldValue) context.isVisibleGroup(value.fieldValue.entity) else super.acceptsFieldValue(
            context,
            activity,
            projects,
            value
        )
    }

    override fun supportVisualFiltering(): Boolean {
        return true
    }

    override fun setIssueValue(
        issue: Entity,
        filterField: IFieldValue<*>,
        context: IContext,
        me: Entity
    ): Boolean? {
        if (filterField is GroupFieldValue) {
            // The parsed group is passed to setValues as the only element of the list, and
            // returning true marks the value as handled here.
            prototype.setValues(
                issue.toXd<XdIssue>(),
                listOf(filterField.fieldValue)
            )
            return true
        }
        return super.setIssueValue(issue, filterField, context, me)
    }

    override fun findKeyWord(item: Any?, grouping: DateGrouping?): IFieldValue<*> {
        // The item must resolve to a user group. A null item or a different entity type fails the
        // cast, and a group with no keyword fails on the non-null assertion.
        val value = item?.toXdEntity() as XdUserGroup
        return GroupFieldValue.findKeyWord(prefixTrees, value)!!
    }

    companion object {
        /**
         * These are the trees searched for this field's keywords: the empty-value tree and the
         * group tree.
         */
        val GROUP_TREES: Iterable<String> = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, "GROUP")
    }
}
