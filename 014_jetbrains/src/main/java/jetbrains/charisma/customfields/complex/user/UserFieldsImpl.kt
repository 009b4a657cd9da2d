/*
 * Answers questions about assignees for projects and issues, using the project's assignee field.
 * Every lookup goes through getUserAssigneeField, which asks issueAssignee for the project's field
 * and keeps it only when it is a user field. Users and groups come from that field's bundle, and
 * an issue's assignees come from the field prototype's values for that issue. A null project, or a
 * field that is absent or not a user field, gives an empty XdUser query instead.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.charisma.service.UserFields
import jetbrains.charisma.service.issueAssignee
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component("userFields")
class UserFieldsImpl : UserFields {
    override fun getAssigneesUnsorted(project: Entity?): Iterable<Entity> {
        return getAssigneeBundle(project)?.let {
            it.allUsers.entityIterable
        } ?: XdUser.emptyQuery().entityIterable
    }

    override fun getAssignees(project: Entity?): Iterable<Entity> {
        return getAssigneeBundle(project)?.let {
            // Unlike getAssigneesUnsorted, the users come from getSortedUsers on the bundle.
            it.getSortedUsers().entityIterable
        } ?: XdUser.emptyQuery().entityIterable
    }

    private fun getAssigneeBundle(project: Entity?): XdUsersBundle? {
        return getUserAssigneeField(project)?.bundle
    }

    private fun getUserAssigneeField(project: Entity?): XdUserProjectCustomField? {
        // The safe cast yields null for any other field type, and callers turn that null into an
        // empty result.
        return project?.let { issueAssignee.getProjectField(project)?.toXd<XdProjectCustomField>() as? XdUserProjectCustomField }
    }

    override fun getAssigneeGroups(project: Entity?): Iterable<Entity> {
        return getUserAssigneeField(project)?.let {
            // The empty fallback is an XdUser query, even though this method otherwise returns the
            // bundle's groups.
            it.bundle.groups.entityIterable
        } ?: XdUser.emptyQuery().entityIterable
    }

    override fun getIssueAssignees(issue: Entity): Iterable<Entity> {
        val xdIssue = issue.toXd<XdIssue>()
        return getUserAssigneeField(xdIssue.project.entity)?.let {
            // Each value for the issue is unwrapped to its entity; the cast expects every value to
            // be an XdEntity.
            it.prototype.getValues(xdIssue).map { value -> (value as XdEntity).entity }
        } ?: XdUser.emptyQuery().entityIterable
    }

    override fun getUserValueForTabooName(user: Entity): IUserFieldValue {
        return UserFieldValue(user.toXd(), 0)
    }

    override fun isUserTabooName(name: String): Boolean {
        return singleUserFieldType.isUserTabooName(name)
    }
}
