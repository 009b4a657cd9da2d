/*
 * Connects a user-typed custom field to the issue query parser. It decides which parsed values the
 * field accepts, which are single users, the empty value and user groups, and turns them into
 * issue filters, per-issue matches, value assignments, sorting and suggestion lists. Each override
 * checks the value's class in that order and hands any other value to CategorizedCustomField.
 * Reading and filtering stored values goes through the UserFieldType given to the constructor,
 * while assignments are written through the prototype's setValues.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.parser.EmptyCustomFieldPrefixTreeCreator
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.keyword.userFieldService
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.SortByLinkProperty
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName

class ParserUserField(field: XdCustomFieldPrototype, private val multiValue: Boolean, private val userFieldType: UserFieldType<*>) : CategorizedCustomField(field) {

    override fun isMultivalue(): Boolean {
        return multiValue
    }

    override fun getTreeKeys(): Iterable<String> {
        // These are the keys of the prefix trees in which this field's keywords are looked up: the
        // empty-field keywords, users and groups.
        return USER_TREES
    }

    override val customFieldType: UserFieldType<*> get() {
        return userFieldType
    }

    override fun supportVisualFiltering(): Boolean {
        return true
    }

    /**
     * Outside query suggestion, every user or group value that passes its checks is accepted.
     * While suggesting, values are narrowed to those that make sense for the given projects.
     */
    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        if (value is UserFieldValue) {
            if (activity !== IContext.Activity.SUGGESTING_QUERY) {
                return true
            }
            // While suggesting, a user qualifies only if user values are enabled in the context
            // and the user is among the prototype's users for the given projects.
            return value.enableFieldValues(context) && getUsers(prototype, projects.asQuery(XdProject), context).contains(value.getFieldValue())
        } else if (value is EmptyUserFieldValue) {
            // An empty value is rejected when it carries a specialField, and it is always rejected
            // while suggesting.
            return value.specialField == null && activity !== IContext.Activity.SUGGESTING_QUERY
        } else if (value is GroupFieldValue) {
            if (!context.isVisibleGroup((value.getFieldValue() as XdUserGroup).entity)) {
                return false
            }
            if (activity !== IContext.Activity.SUGGESTING_QUERY) {
                return true
            }
            val group = value.getFieldValue() as XdUserGroup
            // project fields of this prototype whose users bundle contains the group
            val matchesBundle = XdUserProjectCustomField.all().query(XdUserProjectCustomField::bundle.matches(XdUsersBundle::groups contains group))
            // Intersecting with prototype.instances keeps only this prototype's project fields,
            // and mapDistinct yields each of their projects once for the project-level check.
            return acceptsFieldValue(projects, matchesBundle.intersect(prototype.instances)
                    .mapDistinct(XdProjectCustomField::project))
        }
        // The fallback ignores the activity argument and passes the context's current activity, or
        // PARSING_QUERY when the context has none.
        return super.acceptsFieldValue(context, context.getCurrentActivity() ?: IContext.Activity.PARSING_QUERY, projects, value)
    }

    override fun filter(filterField: IFieldValue<*>, context: IContext, me: Entity): Iterable<Entity>? {
        if (filterField is UserFieldValue) {
            val principalManager = jetbrains.charisma.main.principalManager
            try {
                // The user filter runs with me set as a temporary server principal. The finally
                // block clears it even when the filter throws.
                principalManager.setTemporaryServerPrincipal(me)
                return userFieldType.filter(XdIssue.all().entityIterable, customFieldPrototype, filterField.getFieldValue().entity)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        } else if (filterField is EmptyUserFieldValue) {
            // A null user entity makes the filter select issues that have no value in this field.
            return userFieldType.filter(XdIssue.all().entityIterable, customFieldPrototype, null)
        } else if (filterField is GroupFieldValue) {
            // This lambda gives the issues that have any value, computed as all issues minus the
            // empty ones. It is handed to filterOptimized uncalled, together with the prototype
            // id.
            val getForAllUsers = {
                XdIssue.all().exclude(userFieldType.filter(XdIssue.all().entityIterable, customFieldPrototype, null).asQuery(XdIssue))
            }
            return filterField.filterOptimized(getForAllUsers, prototype.id).entityIterable
        }
        return super.filter(filterField, context, me)
    }

    override fun matchesIssue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        return if (filterField is UserFieldValue)
            userFieldType.getValues(issue, customFieldPrototype).contains(filterField.getFieldValue().entity)
        else if (filterField is EmptyUserFieldValue)
            userFieldType.getValues(issue, customFieldPrototype).isEmpty()
        else if (filterField is GroupFieldValue) {
            val group = filterField.getFieldValue() as XdUserGroup
            val values = userFieldType.getValues(issue, customFieldPrototype)
            (if (group.allUsersGroup) values else group.aggregatedUsers.asIterable().intersect(values)).isNotEmpty()
        } else {
            super.matchesIssue(issue, filterField, context, me)
        }
    }

    override fun setIssueValue(issue: Entity, filterField: IFieldValue<*>, context: IContext, me: Entity): Boolean? {
        // The test is on the value object itself, so any field value holding a group takes this
        // branch, whatever its own class.
        if (filterField.getFieldValue() is XdUserGroup) {
            // pick a group member: the current user, else the project leader, else the first unbanned user
            val users = (filterField.getFieldValue() as XdUserGroup).aggregatedUsers
            val xIssue = issue.toXd<XdIssue>()
            if (users.contains(me.toXd<XdUser>())) {
                prototype.setValues(xIssue, listOf(me))
            } else if (users.contains(xIssue.project.leader)) {
                prototype.setValues(xIssue, listOf(xIssue.project.leader))
            } else {
                val user = users.query(XdUser::banned ne true).firstOrNull()
                if (user != null) {
                    prototype.setValues(xIssue, listOf(user))
                } else {
                    // A group with no unbanned member is the only case that reports failure.
                    return false
                }
            }
            return true
        } else if (filterField is EmptyCustomFieldValue) {
            return super.setIssueValue(issue, filterField, context, me)
        }
        // Any other value is written as a single-element list.
        prototype.setValues(issue.toXd<XdIssue>(), listOf(filterField.getFieldValue()))
        return true
    }

    override fun sort(issues: Iterable<Entity>, ascDirection: Boolean?): Iterable<Entity> {
        return issues.asQuery(XdIssue).query(
                SortByLinkProperty(null, XdUser.entityType, XdUser::login.getDBName(), prototype.id, ascDirection != false)
        ).entityIterable
    }

    /**
     * Builds suggestion values from the issues actually in use. The current user comes first, then
     * the empty-value keywords of projects that have issues without a value, then the other users
     * sorted by login. Example: issues hold alice, me and bob, and project P has an issue with no
     * value; the result is [me value, P's empty keyword, alice, bob].
     */
    override fun getUsedValues(issues: Iterable<Entity>, singleProject: Entity?, meUser: Entity, useMeValue: Boolean): Iterable<IFieldValue<*>>? {
        val emptyValueIssues = userFieldType.filterIssues(issues, customFieldPrototype, null).asQuery(XdIssue)
        val emptyValueProjects: Iterator<XdProject> = emptyValueIssues.mapDistinct(XdIssue::project).asIterable().iterator()
        val specialFieldsList = ArrayList<IFieldValue<*>>()
        while (emptyValueProjects.hasNext()) {
            val project = emptyValueProjects.next()
            val projectCustomField = prototype.getProjectCustomField(project)
            // A project adds its empty keyword only when meUser can read its project field. A null
            // from findKeyWord adds nothing.
            val specialField = if (projectCustomField != null && projectCustomField.isAccessible(Operation.READ, meUser.toXd<XdUser>())) EmptyCustomFieldValue.findKeyWord(prefixTrees, projectCustomField) else null
            specialField?.let { specialFieldsList.add(it) }
        }

        // Removing the empty-valued issues means selectValues sees only issues that hold a user.
        val nonEmptyUserIssuesQuery = issues.asQuery(XdIssue).exclude(emptyValueIssues)
        var user = userFieldType.selectValues(nonEmptyUserIssuesQuery.entityIterable, customFieldPrototype).asQuery(XdUser)
        var meVal: IFieldValue<*>? = null
        if (user.contains(meUser.toXd<XdUser>())) {
            user = user.exclude(meUser.toXd<XdUser>())
            // useMeValue chooses the generic "me" keyword value; otherwise the value is meUser's
            // own user value.
            meVal = if (useMeValue) userFieldService.findMeFieldValue() else userFieldService.findUserFieldValue(meUser)
        }
        val userList = ArrayList<IFieldValue<*>>(user.sortedBy(XdUser::login).asIterable().map { userFieldService.findUserFieldValue(it.entity) })
        userList.addAll(0, specialFieldsList)

        if (meVal != null) {
            return listOf(meVal) + userList
        }
        return userList
    }

    override fun findKeyWord(`object`: Any?, grouping: DateGrouping?): IFieldValue<*> {
        // The argument is unwrapped from its Xd entity. A null argument throws TypeCastException
        // instead of a plain NullPointerException.
        return userFieldService.findUserFieldValue((`object`?.fromXdEntity() ?: throw TypeCastException("null cannot be cast to non-null type jetbrains.exodus.entitystore.Entity")) as Entity)
    }

    fun getUsers(prototype: XdCustomFieldPrototype, contextProjects: XdQuery<XdProject>, ctx: IContext): Set<XdUser> {
        return UserFieldValue.getUsers(prototype, contextProjects, false, ctx)
    }

    companion object {
        val USER_TREES: Iterable<String> = listOf(EmptyCustomFieldPrefixTreeCreator.EMPTY_CUSTOM_FIELD, "USER", "GROUP")
    }
}
