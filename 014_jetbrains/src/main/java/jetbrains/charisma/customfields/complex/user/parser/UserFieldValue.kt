/*
 * Represents one user as a value in issue queries and commands. It covers user-typed custom fields
 * and the predefined user fields: reporter, updated by, voters, commenters, visible-to and star.
 * For queries, filter and matchesIssue defer to companion functions: one builds a whole-database
 * issue query, the other tests a single issue. For commands, canCreateExecutor decides whether the
 * user can be offered or applied, and create then builds or reuses the executor. getUsers computes
 * and caches, in the context, the users that a field prototype allows across the selected
 * projects.
 */
package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.parser.XdAloneCustomField
import jetbrains.charisma.customfields.parser.XdBaseCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.keyword.predefinedFieldBy
import jetbrains.charisma.keyword.predefinedFieldCommentedBy
import jetbrains.charisma.keyword.predefinedFieldStar
import jetbrains.charisma.keyword.predefinedFieldUpdatedBy
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.keyword.predefinedFieldVotedBy
import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.charisma.parser.filter.AbstractPredefinedFieldValue
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.persistent.IssueCommentImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.plugin.userSuggestionFilteringFeatureFlag
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.*
import kotlinx.dnq.query.*

open class UserFieldValue : XdBaseCustomFieldValue<XdUser>, IUserFieldValue, AbstractPredefinedFieldValue {

    // Only the three-argument constructor sets this flag; every other instance keeps false.
    private var fullNameStartNode: Boolean = false

    override val isFullNameStartNode: Boolean get() {
        return fullNameStartNode
    }

    // Takes the project fields whose user bundles use this user and keeps those that are instances
    // of the given prototype. It then maps them to projects, with duplicates removed.
    override fun getProjectsUsingValue(customFieldPrototype: XdCustomFieldPrototype): XdQuery<XdProject> {
        val matchesBundle = UsersBundleImpl.getProjectCustomFieldsUsingValue(fieldValue.entity).asQuery(XdUserProjectCustomField)
        return matchesBundle.intersect(customFieldPrototype.instances).mapDistinct(XdProjectCustomField::project)
    }

    override fun getName(value: XdUser): String {
        return value.login
    }

    // The full name is appended directly to the localized prefix, with no separator added here.
    override fun getDescription(): String {
        return Localization.userSuggestionDescription() + fieldValue.fullName
    }

    override fun getDisplayName(filterGroup: IField): String? {
        return fieldValue.fullName
    }

    // The read-users gate applies only while suggesting a query. During parsing or other
    // activities, only the userService check on the field decides.
    override fun acceptsPredefinedField(context: IContext, activity: IContext.Activity, projects: Iterable<Entity>?, field: IField): Boolean {
        return (activity != IContext.Activity.SUGGESTING_QUERY || enableFieldValues(context))
                && userService.isAcceptableField(field)
    }

    // Always true while the suggestion-filtering flag is off. With the flag on, it needs the
    // context to be able to read users. It is open so subclasses can change the gate.
    open fun enableFieldValues(context: IContext): Boolean {
        return !userSuggestionFilteringFeatureFlag.isEnabled || context.canReadUsers()
    }

    // Yields null for any field other than the five predefined ones handled in the companion
    // filter.
    override fun filter(filterGroup: IField, context: IContext, me: Entity) =
            Companion.filter(filterGroup, fieldValue)?.entityIterable

    override fun matchesIssue(it: Entity, filterGroup: IField, context: IContext, me: Entity): Boolean? {
        return Companion.matchesIssue(filterGroup, it.toXd(), fieldValue)
    }

    // Star and visible-to have their own rules and return early. Otherwise a prototype is
    // resolved. An alone custom field needs the user in some bundle, or some bundle that holds all
    // users. A categorized field brings its own prototype. Any other field returns false. The
    // final check passes intersect = true, so the user must be allowed by the field in every
    // selected project.
    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val field = getCommandField(predicate.field)
        val ctx = predicate.context
        val user = fieldValue

        if (field == ctx.predefinedFieldStar) {
            return canCreateStarringExecutor(ctx, user)
        }

        if (field == ctx.predefinedFieldVisibleTo) {
            return canCreateVisibleToExecutor(ctx, user)
        }

        val prototype = when {
            field is XdAloneCustomField<*> -> {
                val hasUserBundle = ctx.isUserInSomeBundle(user.entity)
                            || ctx.userBundlesWithAllUsers.isNotEmpty()

                if (hasUserBundle) getCommonPrototype(field, ctx) else null
            }
            field is CategorizedCustomField -> field.prototype
            else -> null
        } ?: return false

        // The removable-value check runs only while suggesting a remove command. Executing a
        // remove skips it.
        if (predicate.isSuggest && predicate.commandType == PredefinedCommandType.remove
                && !canRemoveValue(ctx, prototype)) {
            return false
        }

        return ctx.isSelectedIssuesAccessible(prototype.writePermission.operation)
                && !user.banned
                && getUsers(prototype, ctx.selectedProjects.asQuery(XdProject), true, ctx).contains(user)
    }

    // Guests are always rejected. The current user may star only through their own star, which
    // must exist or be creatable and be updatable. Starring for someone else needs the
    // watch-update permission on the selected issues. With the flag on, that user must also be
    // able to read issues in those projects.
    private fun canCreateStarringExecutor(ctx: IContext, user: XdUser): Boolean {
        if (user.isGuest) return false

        if (user.entity == currentUser.get()) {
            val star = starService.findOrCreateStar((user))

            return star != null && star.isAccessible(Operation.UPDATE)
        }

        return ctx.isSelectedIssuesAccessible(Operation.UPDATE_WATCHES) &&
                (!userSuggestionFilteringFeatureFlag.isEnabled || ctx.hasPermissionForSelectedIssuesProjects(Permission.READ_ISSUE, user.entity))
    }

    // Issue read access in the selected projects is required first. With the filtering flag on,
    // the user must also be the current user, or the context must be able to read users.
    private fun canCreateVisibleToExecutor(ctx: IContext, user: XdUser): Boolean {
        if (user.isGuest) return false

        val canReadIssue = ctx.hasPermissionForSelectedIssuesProjects(Permission.READ_ISSUE, user.entity)

        if (!canReadIssue) {
            return false
        } else if (userSuggestionFilteringFeatureFlag.isEnabled) {
            val currentUser = currentUser.get()

            return user.entity == currentUser || ctx.canReadUsers()
        }

        return true
    }

    override fun specifySuggestion(context: LocalContext?, suggestion: Suggestion) {
        // The safe call allows a null value, which the protected constructor passes to the base.
        suggestion.icon = fieldValue?.avatarUrl
    }

    // For star, an existing star executor with a compatible command type absorbs this user. The
    // method then returns null, so the command list receives no second executor. Visible-to always
    // gets a fresh executor. All other fields go to the base with the resolved field.
    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?,
                        field: IField?, ctx: IContext): ICommandExecutor? {
        val realField = getCommandField(field)

        if (predefinedFieldStar == realField) {
            var executor = commandList.getCommandExecutor(realField) as UserCommandExecutor?

            if (executor != null && compareCommandTypes(executor.commandType, commandType)) {
                executor.addUser(fieldValue)

                return null
            }

            executor = UserCommandExecutor(realField, commandType, fieldValue)

            return executor
        }

        if (predefinedFieldVisibleTo == realField) {
            return VisibilityUserCommandExecutor(fieldValue, commandType, commandList)
        }

        return super.create(commandList, commandType, realField, ctx)
    }

    // Uses the single-user field type, with the given offset where matching started in the input.
    constructor(user: XdUser, matchingStart: Int) : super(user, matchingStart, singleUserFieldType)

    constructor(user: XdUser, matchingStart: Int, fullNameStartNode: Boolean) : this(user, matchingStart) {
        this.fullNameStartNode = fullNameStartNode
    }

    // Builds a value with no user, offset 0 and an explicit suggestion switch; only subclasses can
    // call it.
    protected constructor(shouldSuggest: Boolean) : super(null, 0, singleUserFieldType, shouldSuggest)

    companion object {

        // Each branch queries all issues. The commented-by branch goes through IssueCommentImpl
        // over the full issue set rather than a property condition. Unknown fields give null, so
        // callers see no filter.
        fun filter(filterGroup: IField, user: XdUser) = when (filterGroup) {
            predefinedFieldBy -> XdIssue.query(eq(XdIssue::reporter, user))
            predefinedFieldUpdatedBy -> XdIssue.query(eq(XdIssue::updatedBy, user))
            predefinedFieldVotedBy -> XdIssue.query(contains(XdIssue::voters, user))
            predefinedFieldCommentedBy -> IssueCommentImpl.whereCommentedBy(XdIssue.all().entityIterable, user.entity).asQuery(XdIssue)
            predefinedFieldVisibleTo -> XdIssue.query(contains(XdIssue::permittedUser, user))
            else -> null
        }

        // Mirrors filter for one issue and answers the same five fields. The commented-by branch
        // collects the distinct authors of the issue's comments.
        fun matchesIssue(filterGroup: IField, it: XdIssue, user: XdUser) = when (filterGroup) {
            predefinedFieldBy -> it.reporter == user
            predefinedFieldUpdatedBy -> it.updatedBy == user
            predefinedFieldVotedBy -> it.voters.contains(user)
            predefinedFieldCommentedBy -> it.comments.mapDistinct(XdIssueComment::author).contains(user)
            predefinedFieldVisibleTo -> it.permittedUser.contains(user)
            else -> null
        }

        // A set already cached in the context for this prototype entity is returned unchanged,
        // whatever the projects or intersect flag. If nothing is cached, the code reads the
        // prototype's project fields that the current user may read. An empty project query means
        // every project counts. Example: bundles {a,b} and {b,c} give {b} when intersecting and
        // {a,b,c} otherwise.
        fun getUsers(prototype: XdCustomFieldPrototype, contextProjects: XdQuery<XdProject>, intersect: Boolean, ctx: IContext): Set<XdUser> {
            @Suppress("UNCHECKED_CAST")
            (ctx.getChanedUsersForPrototype(prototype.entity) as Set<XdUser>?)?.apply { return this }

            val noContextProjects = contextProjects.isEmpty
            val currentUser = currentUser.get()
            val fields = currentUser.toXd<XdUser>().getPermittedProjectCustomFields(Security.CustomFieldsAccess.UNSORTED_READ, prototype).toList()
                    .filter { noContextProjects || contextProjects.contains(it.project) }

            // This early empty result is not stored in the context, so the next call recomputes
            // it.
            if (fields.isEmpty()) return emptySet()

            // intersect: users allowed by every field's bundle; otherwise users of any of the bundles
            val users = if (intersect) fields.fold(XdUser.all()) { users, projectField ->
                val bundle = (projectField as XdUserProjectCustomField).bundle

                // A bundle holding all users leaves the running intersection unchanged instead of
                // narrowing it.
                if (bundle.containsAllUsersGroup) users else users.intersect(bundle.aggregatedUsers)
            } else fields.fold(XdUser.emptyQuery()) { users, projectField ->
                val bundle = (projectField as XdUserProjectCustomField).bundle

                // In the union, an all-users bundle widens the result to every user. Later
                // additions cannot shrink it again.
                if (bundle.containsAllUsersGroup) XdUser.all() else users + bundle.aggregatedUsers
            }

            // The materialized set is stored in the context before return, so later calls in the
            // same context skip the query.
            return users.toSet()
                    .apply { ctx.setChanedUsersForPrototype(prototype.entity, this) }
        }

        // The login is keyed at offset 0, and full-name words start after the login length plus
        // the description prefix length. For example, login "jdoe" with a 10-character prefix
        // passes 14 to splitWords.
        fun getUserKey(user: XdUser): Iterable<Pair<String, Int>> = (listOf(user.login to 0)
                + PrefixTreeInstaller.splitWords(user.fullName, user.login.length + Localization.userSuggestionDescription().length))
    }
}
