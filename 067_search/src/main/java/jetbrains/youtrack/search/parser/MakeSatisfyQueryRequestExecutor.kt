/*
 * Interprets one search request part as a set of edits to a given issue, answering per node
 * whether the edit made that node hold. Positive field values are written into the issue through
 * the project, visibility, link and tag handlers or the field's own setter. Negative values and
 * text terms report false. The inherited pos and neg maps are reduced by merge into one verdict.
 * Calls to getValue change the persistent issue immediately, before any verdict is known.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.LinkTypeField
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.persistent.security.visibilityOptionsProviderFactory
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.addTag
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

class MakeSatisfyQueryRequestExecutor(var issue: XdIssue) : SearchRequestExecutor<Boolean>() {

    override fun empty(): Boolean {
        return true
    }

    /**
     * A group with no pos entry counts as satisfied, and a group with no neg entry counts as not
     * violated. For example, pos {a: true}, neg {b: true} gives true for a but false for b, so the
     * result is false. Empty maps give true.
     */
    override fun merge(): Boolean {
        var result = true
        for (filterGroup in pos.keys.union(neg.keys)) {
            val p = pos[filterGroup] ?: true
            val n = neg[filterGroup] ?: false
            result = result && p && !n
        }
        return result
    }

    override fun filterText(pos: Boolean, query: String): Boolean {
        return false
    }

    override fun filterContextIssueFolder(folder: Entity, context: IContext, me: Entity): Boolean? {
        return true
    }

    override fun hasField(field: IField, nodeIsPos: Boolean): Boolean? {
        return field.addHasField(issue.entity, nodeIsPos)
    }

    /**
     * Only positive nodes with a known field are applied, so a negated clause always yields false
     * and is never undone on the issue.
     */
    override fun getValue(field: IField?, value: IFieldValue<out Any?>, nodeIsPos: Boolean): Boolean? {
        if (nodeIsPos && field != null) {
            // A prototyped field with no instance in the issue's project yields false. An instance
            // the user may not update throws before anything is written.
            if (field.isPrototyped) {
                val customFieldPrototype = field.customFieldPrototype!!
                val proto = customFieldPrototype.toXd<XdCustomFieldPrototype>()
                val projectCustomField = proto.getProjectCustomField(issue.project) ?: return false

                if (!projectCustomField.isAccessibleInIssue(Operation.UPDATE, issue)) {
                    throw LocalizedLogicException(LocalizationObject("MakeSatisfyQeuryRequestExecutor.You_don_t_have_write_access_to_some_of_issue_fields"))
                }
            }
            // A project value is only compared with the issue's current project and is never
            // moved, so a clause naming another project yields false.
            if (field == predefinedFieldProject) {
                val project = value as ProjectFieldValue
                return project.matchingProject == issue.project.entity
            } else if (field == predefinedFieldVisibleTo) {
                val group = value.fieldValue as XdUserGroup
                val context = Context()
                context.selectedIssues = listOf(issue.entity)
                if (visibilityOptionsProviderFactory.provider.getAllGroupsForVisibility(context).asQuery(XdUserGroup).contains(group)) {
                    issue.permittedGroup.add(group)
                }
                return true
            } else if (field is LinkTypeField) {
                return tryAddLink(field, (value.fieldValue as Entity).toXd<XdIssue>())
            } else if (field == predefinedFieldTag) {
                val name = value.name
                issue.addTag(tagName = name)
                return true
            }
            return field.setIssueValue(issue.entity, value, context, me)
        } else {
            return false
        }
    }

    /**
     * Only leftValues are applied. assertMaxValues receives the running count 1, 2, … before each
     * value, and the per-value results are combined through union. An empty list returns null.
     */
    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<out Any?>>, rightValues: List<IFieldValue<out Any?>>, nodeIsPos: Boolean, assertMaxValues: _FunctionTypes._void_P1_E0<in Int>): Boolean? {
        var values = 0
        var issues: Boolean? = null
        for (leftValue in leftValues) {
            values++
            assertMaxValues.invoke(values)
            issues = union(issues, getValue(field, leftValue, nodeIsPos))
        }
        return issues
    }

    /**
     * The parameter issue is the link target and shadows the property, so this.issue is the issue
     * being edited. The current user needs LINK_ISSUE in both projects, or in the single shared
     * one.
     */
    private fun tryAddLink(link: LinkTypeField, issue: XdIssue): Boolean {
        val project = this.issue.project
        val linkedProject = issue.project

        val projects = if (project == linkedProject) {
            arrayOf(project)
        } else {
            arrayOf(linkedProject, project)
        }

        if ((me.toXd() as XdUser).hasPermissionInProject(Permission.LINK_ISSUE, *projects)) {
            val directedLink = link.link
            // For an INWARD direction the target becomes the source of the link, so the edited
            // issue ends up on the receiving side. Every other direction links from the edited
            // issue.
            if (directedLink.direction != LinkDirection.INWARD) {
                directedLink.prototype.toXd<XdIssueLinkPrototype>().link(this.issue, issue)
            } else {
                directedLink.prototype.toXd<XdIssueLinkPrototype>().link(issue, this.issue)
            }
            return true
        }

        return false
    }

    override fun and(left: Boolean, right: Boolean): Boolean? {
        return left && right
    }

    override fun or(left: Boolean, right: Boolean): Boolean? {
        return left || right
    }
}
