/*
 * Treats a user group as a search and command value, turning "voted by", "commented by", "reported
 * by", "updated by" and "visible to" conditions into issue queries. filter builds a database query
 * for each of these fields, while the companion's matchesIssue checks the same conditions on a
 * single issue in memory. Both treat the all-users group as a special case that never looks at its
 * members. Commented-by is guarded twice: isHeavy rejects groups above MAX_USERS_HANDLED before
 * any query is built, and commentedBy switches from per-user unions to a link scan above
 * MAX_USERS_HANDLED_BY_QUERY. For the visible-to field, create and canCreateExecutor use a
 * visibility executor instead of the base custom-field command handling.
 */
package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.group.singleGroupFieldType
import jetbrains.charisma.customfields.parser.XdBaseCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldUpdatedBy
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.keyword.predefinedFieldVotedBy
import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.service.userService
import jetbrains.charisma.smartui.parser.filterCreator.FieldValueUtil
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue
import jetbrains.charisma.smartui.parser.search.HeavyRequestException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName

class GroupFieldValue public constructor(group: XdUserGroup, matchingStart: Int) : XdBaseCustomFieldValue<XdUserGroup>(group, matchingStart, singleGroupFieldType), PredefinedFieldValue {

    override fun getName(value: XdUserGroup): String? {
        return value.name
    }

    override fun getDescription(): String =
        Localization.groupDescription()

    public override fun isUnintersectable(): Boolean = true

    /**
     * The field is accepted if the user service accepts it or if it is visible-to, and in either
     * case the group must also be visible in the given context.
     */
    override fun acceptsPredefinedField(context: IContext, activity: IContext.Activity, projects: Iterable<Entity>?, field: IField): Boolean {
        var canHandle = userService.isAcceptableField(field)
        if (predefinedFieldVisibleTo == field) {
            canHandle = true
        }
        return canHandle && context.isVisibleGroup((getFieldValue() as XdUserGroup).entity)
    }

    override fun filter(field: IField, context: IContext, me: Entity): Iterable<Entity> {
        // The size check runs before any query is built, so commented-by on a group with, for
        // example, 1600 members under the default limit of 1500 fails here with a localized
        // heavy-request error.
        if (isHeavy(field)) {
            throwHeavyRequestException((getFieldValue() as XdUserGroup).name)
        }
        var query: XdQuery<*>
        if (field == predefinedFieldVotedBy) {
            // For the all-users group, voted-by only needs issues with a positive vote count.
            // Otherwise the voters link must point to a member of the group.
            query = filterOptimized({ XdIssue.query(XdIssue::votes gt 0) }, XdIssue::voters.getDBName())
        } else if (field == predefinedFieldCommentedBy) {
            // Returns early because commentedBy yields a plain entity iterable rather than an
            // XdQuery.
            return commentedBy()
        } else if (field == predefinedFieldBy) {
            query = filterOptimized({ XdIssue.all() }, XdIssue::reporter.getDBName())
        } else if (field == predefinedFieldUpdatedBy) {
            query = filterOptimized({ XdIssue.all() }, XdIssue::updatedBy.getDBName())
        } else if (field == predefinedFieldVisibleTo) {
            if ((getFieldValue() as XdUserGroup).allUsersGroup) {
                // The all-users group matches issues that have neither a permitted group nor a
                // permitted user set, which are the unrestricted issues.
                query = XdIssue.query(LinkEqual(XdIssue::permittedGroup.getDBName(), null)
                        .and(LinkEqual(XdIssue::permittedUser.getDBName(), null)))
            } else {
                query = XdIssue.query(XdIssue::permittedGroup contains getFieldValue() as XdUserGroup)
            }
        } else {
            // Fields not listed above produce an empty result rather than an error.
            query = XdIssue.emptyQuery()
        }
        return query.entityIterable
    }

    /**
     * Finds the issues that have at least one comment by a group member and that the current user
     * may read.
     */
    fun commentedBy(): Iterable<Entity> {
        val group = getFieldValue() as XdUserGroup
        if (group.allUsersGroup) {
            // Every user is in this group, so any issue with a comments link qualifies and no
            // member lookup is needed.
            return (XdIssue.query(LinkNotNull(XdIssue::comments.getDBName()))).entityIterable
        }
        val users = group.users
        val usersList = users.toList()
        val comments: Iterable<Entity>
        // With the default limit of 20, a group of 21 members takes the link-scan path, while a
        // group of 20 builds 20 unions.
        if (usersList.size > MAX_USERS_HANDLED_BY_QUERY) {
            // large groups: find comments by their author links in one pass instead of a union per user
            comments = DnqUtils.getCurrentTransientSession().createPersistentEntityIterableWrapper((((XdIssueComment.all().entityIterable as TreeKeepingEntityIterable)
                    .instantiate() as EntityIterableBase).source.findLinks(users.entityIterable as EntityIterable, "author")))
        } else {
            // Starts from an empty query and adds one union per member, each matching comments
            // whose author link equals that user.
            var commentsQuery: XdQuery<XdIssueComment> = XdIssueComment.emptyQuery()
            usersList.forEach {
                commentsQuery = commentsQuery.union(XdIssueComment.query(LinkEqual("author", it.entity)))
            }
            comments = commentsQuery.entityIterable
        }
        // Comments the current user cannot read are dropped first. Projecting the rest onto their
        // "issue" link with selectDistinct yields each issue once, even if several members
        // commented on it.
        return QueryOperations.selectDistinct(IssueCommentImpl.applyReadPermissions(comments, currentUser.get()),
                "issue")
    }

    /**
     * Uses the same condition as filter's pre-check, so callers can show the message instead of
     * hitting the exception. Returns null when the request is not heavy.
     */
    override fun getHeavyRequestMessage(filterGroup: IField?): String? {
        if (isHeavy(filterGroup)) {
            return Localization.slowRequestError((getFieldValue() as XdUserGroup).name)
        }
        return null
    }

    /**
     * Only commented-by on a group other than all-users can be heavy, because only that path needs
     * one lookup per member. The decision counts group members against MAX_USERS_HANDLED.
     */
    private fun isHeavy(field: IField?): Boolean {
        if (field != predefinedFieldCommentedBy) return false
        val group = getFieldValue() as XdUserGroup
        if (group.allUsersGroup) return false
        val groupSize = group.users.size()
        return groupSize > MAX_USERS_HANDLED
    }

    private fun throwHeavyRequestException(groupName: String?) {
        throw HeavyRequestException(LocalizationObject(Localization.slowRequestErrorId, arrayOf<Any?>(groupName)))
    }

    /**
     * For the all-users group, the caller's query is used unchanged. Otherwise it matches issues
     * whose userFieldName link points to a user whose groups include this group.
     */
    fun filterOptimized(getForAllUsers: () -> XdQuery<XdIssue>, userFieldName: String): XdQuery<XdIssue> {
        val query: XdQuery<XdIssue>
        if ((getFieldValue() as XdUserGroup).allUsersGroup) {
            query = getForAllUsers()
        } else {
            query = XdIssue.query(
                    LinksEqualDecorator(userFieldName,
                            XdUser::groups contains getFieldValue() as XdUserGroup, XdUser.entityType))
        }
        return query
    }

    /**
     * A null result from the companion means the field is not one of the group-aware fields.
     */
    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        return Companion.matchesIssue(it.toXd<XdIssue>(), filterGroup, this)
    }


    /**
     * Collects every project that has a group custom field built from the given prototype, with
     * each project listed once.
     */
    override fun getProjectsUsingValue(customFieldPrototype: XdCustomFieldPrototype): XdQuery<XdProject> {
        return XdGroupProjectCustomField.query(XdGroupProjectCustomField::prototype eq customFieldPrototype)
                .mapDistinct(XdProjectCustomField::project)
    }

    /**
     * The field is resolved through getCommandField first, so the visible-to check and the base
     * call both see the same resolved field.
     */
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        val actualField = getCommandField(field)
        return if (predefinedFieldVisibleTo == actualField) VisibilityGroupCommandExecutor(getFieldValue() as XdUserGroup, commandType, commandList) else super<XdBaseCustomFieldValue>.create(commandList, commandType, actualField, ctx)
    }

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val field = getCommandField(predicate.getField())
        val ctx = predicate.getContext()
        // Setting visibility requires update permission on the selected issues and that this group
        // is allowed as a visibility target in the context.
        return if (predefinedFieldVisibleTo == field) ctx.isSelectedIssuesAccessible(Operation.UPDATE) && ctx.canBeSetAsVisibleFor((getFieldValue() as XdUserGroup).entity) else super<XdBaseCustomFieldValue>.canCreateExecutor(predicate)
    }

    companion object {

        /**
         * Both limits can be overridden with JVM system properties. Otherwise they default to 1500
         * and 20.
         */
        private val MAX_USERS_HANDLED = Integer.getInteger("youtrack.search.maxCommentedByUsers", 1500)
        private val MAX_USERS_HANDLED_BY_QUERY = Integer.getInteger("youtrack.search.maxCommentedByUsersByQuery", 20)

        fun findKeyWord(keyWordBundle: IPrefixTrees, value: XdUserGroup): IFieldValue<*>? {
            // Looks up the keyword registered for this group's name among the prefix trees.
            return FieldValueUtil.findKeyWord(keyWordBundle, GroupFieldValue::class.java, value.name, "GROUP", value)
        }

        /**
         * Mirrors filter's rules for a single issue and returns null for fields it does not
         * handle.
         */
        fun matchesIssue(it: XdIssue, field: IField, groupFilterCreator: GroupFieldValue): Boolean? {
            val group = groupFilterCreator.getFieldValue() as XdUserGroup
            if (group.allUsersGroup) {
                when (field) {
                    predefinedFieldVotedBy -> return it.votes > 0
                    predefinedFieldCommentedBy -> return it.comments.isNotEmpty
                    predefinedFieldUpdatedBy -> return true
                    predefinedFieldBy -> return true
                    // Issues visible to everyone are the ones that are not secured.
                    predefinedFieldVisibleTo -> return !it.isSecured
                    else -> return null
                }
            } else {
                when (field) {
                    predefinedFieldBy -> return group.users.contains(it.reporter)
                    predefinedFieldUpdatedBy -> return group.users.contains(it.updatedBy)
                    // Checks whether the issue's voters and the group's members have any user in
                    // common.
                    predefinedFieldVotedBy -> return (group.users intersect it.voters).isNotEmpty
                    predefinedFieldCommentedBy -> {
                        // Takes the distinct authors of the issue's comments and checks them
                        // against the group's members.
                        val commentedBy = it.comments.mapDistinct(XdIssueComment::author)
                        return (group.users.intersect(commentedBy)).isNotEmpty
                    }
                    predefinedFieldVisibleTo -> return it.permittedGroup.contains(group)
                    else -> return null
                }
            }
        }
    }
}
