/*
 * Serves the user list under the admin/users path as a sequence resource over the persistent
 * store. Single lookups try a user search by the given id first, then fall back by id shape to an
 * entity id or a Hub UUID. Listing runs a prefix-tree search narrowed by an optional permission
 * check, optionally scoped to projects, then by an optional banned flag, all taken from request
 * query parameters. Updates require the CREATE_USER permission.
 */
package jetbrains.charisma.persistence.user

import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.issue.IssuesResource
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.security.hasPermissionInAtLeasOneProject
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userFilterService
import jetbrains.gap.resource.get
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdUser

@Path("admin/users")
class UsersResource : XodusRootEntitySequenceResource(transientEntityStore, arrayOf(UserImpl::class.java to User::class.java)) {
    companion object {
        /**
         * Names of the query parameters that filterAll reads from the injected request info.
         */
        val PROJECT_ID_PARAMETER = "projectId"
        val ISSUE_ID_PARAMETER = "issueId"
        val PERMISSION_NAME_PARAMETER = "permission"
        val BANNED_PARAMETER = "banned"
    }

    /**
     * Injected by JAX-RS for the request; reading it before injection throws because the property
     * is lateinit.
     */
    @Context
    private lateinit var args: UriInfo

    /**
     * Each element resource also mixes in the sub-resource getter and the test email and Jabber
     * sender interfaces.
     */
    override fun getElementResource(element: DatabaseEntity): Any {
        return object : RootSequenceElementResource<DatabaseEntity>(element, this), DelegateBasedSubResourceGetter<DatabaseEntity>, TestEmailSender<DatabaseEntity>, TestJabberSender<DatabaseEntity> {}
    }

    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.CREATE_USER))
    }

    override fun getAll(): Sequence<DatabaseEntity> {
        return UserImpl.all().asSequence().map { typeMapping.wrap(it!!) }
    }

    override fun getElementById(id: String): Any {
        var element: Any? = null
        val user = UserImpl.findUser(id)
        if (user != null) {
            element = getElementResource(typeMapping.wrap(user))
        }
        // For example, an id with parts like "12-34" that findUser misses goes to the entity
        // lookup, while a five-part UUID goes to the Hub resolver; any other shape ends in
        // elementNotFound.
        val tokens = id.split('-')
        // two dash-separated parts: a database entity id
        if (element == null && tokens.size == 2) {
            element = super.getElementById(id)
        }
        // five dash-separated parts: a Hub UUID
        if (element == null && tokens.size == 5) {
            val uuidUser = hubUuidResolver.resolveUser(id)
            if (uuidUser != null) {
                element = getElementResource(typeMapping.wrap(uuidUser))
            }
        }
        return element ?: throw elementNotFound(id)
    }

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        val result1: Sequence<User>
        // Sets the issue context before the search runs, so it is in place when the filters are
        // applied.
        args[ISSUE_ID_PARAMETER]?.let { IssuesResource.setContextSingleIssueSafe(store, it) }

        val permompionName = args[PERMISSION_NAME_PARAMETER]
        // The name is matched against each Permission key; an unknown name yields null, which
        // leaves the accept-all filter in place.
        val permision = permompionName?.let {
            Permission.values().find { permission: Permission -> permission.key == permompionName }
        }
        var filter: (XdUser) -> Boolean = { true }
        if (permision != null) {
            // Several projectId values may be given; ids that resolve to no project are dropped,
            // and if none resolve, the permission is checked without project scope.
            val projectIds = args.queryParameters[PROJECT_ID_PARAMETER]
            val projects = projectIds?.mapNotNull { Project.findById(it) }
            filter = if (!projects.isNullOrEmpty())
                { user -> user.entity.hasPermissionInAtLeasOneProject(permision, projects.map { it.entity }) }
            else
                { user -> user.hasPermission(permision) }
        }
        // A missing query becomes an empty string, and surrounding whitespace is trimmed first.
        result1 = userFilterService.searchInPrefixTree(query?.trim()?.toString() ?: "", filter)
                .asSequence()
                .map { XodusDatabase.wrap(User::class.java, it) }
        return args[BANNED_PARAMETER]?.let {
            // Only "true", ignoring case, gives true, so banned=yes keeps just the users who are
            // not banned.
            val isBanned = it.toBoolean()
            result1.filter { it.banned == isBanned }
        } ?: result1
    }
}
