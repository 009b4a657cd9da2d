/*
 * Serves the "issues" REST collection on top of PluggableResource, optionally narrowed by a root
 * filter. Lookups, listing and creation all read request parameters from the injected UriInfo, so
 * they must run within a request. Creation takes one of two paths: if a draftId parameter is
 * present, an existing draft is reported through DraftService. Otherwise, a new issue is built in
 * the requested project after a per-project permission check. The companion helpers resolve ids
 * and construct issues; other code can call them without an instance.
 */
package jetbrains.charisma.persistent.issue

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl

import javax.ws.rs.ClientErrorException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistence.user.DraftFlushException
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.reportedIssuesRootFilter
import jetbrains.charisma.persistent.globalSettings.SystemSettings
import jetbrains.charisma.plugin.PluggableResource
import jetbrains.charisma.service.DraftService
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.gap.resource.get
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.getSession
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.gaprest.exception.fieldRequiredError
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired

/**
 * When the filter is null, filterAll skips the base filtering entirely.
 */
@Path("issues")
open class IssuesResource(
    private val filter: ((DatabaseEntity) -> Boolean)? = reportedIssuesRootFilter
) :
        PluggableResource<Issue>(transientEntityStore, arrayOf(IssueImpl::class.java to Issue::class.java),
                filter = filter) {

    @Context
    private lateinit var args: UriInfo

    /**
     * Recomputed on every access from the current SystemSettings maxExportItems.
     */
    override val defaultTopValue: Int
        get() = XodusDatabase.wrap(SystemSettings::class.java, applicationMetaData).maxExportItems

    @Autowired
    lateinit var draftService: DraftService

    override fun getAll(): Sequence<DatabaseEntity> {
        // The "query" URI parameter, not a method argument, selects which issues are returned.
        return Issue.getFiltered(null, args["query"], true).asSequence().map(Entity::asIssue)
    }

    override fun filterAll(query: String?): Sequence<DatabaseEntity> {
        // With no filter, the query argument is ignored and getAll's URI-based query applies
        // instead.
        if (filter == null) return getAll()
        return super.filterAll(query)
    }

    fun issueFromId(id: String) = issueFromIdOrNull(store, id) ?: throw elementNotFound(id)

    override fun getElementById(id: String): Any {
        val query = args["query"]
        val entity = when {
            // Without a query, an issue the user cannot READ raises the same not-found error as a
            // missing id, so the two cases look identical to the caller.
            query.isNullOrEmpty() -> {
                issueFromId(id).apply {
                    if (!(asPersistentClass() as IssueImpl).isAccessible(Operation.READ, this)) throw elementNotFound(id)
                }
            }
            else -> {
                // With a query, the id must match toIdString of some issue in the query results;
                // the first match wins.
                Issue.getFiltered(null, query, true).filter { it.toIdString() == id }.firstOrNull() ?: throw elementNotFound(id)
            }
        }
        return getElementResource(entity.asIssue)
    }

    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        val draftId = args["draftId"]

        // A draftId takes precedence, and the request body is not used on this path.
        if (draftId != null) {
            val draft = issueFromIdOrNull(store, draftId)
            if (draft == null) {
                // If ifHasUnmodifiedSince runs its block, a missing draft becomes 412 Precondition
                // Failed; otherwise it becomes a bad request naming the id.
                ifHasUnmodifiedSince {
                    throw ClientErrorException(Response.Status.PRECONDITION_FAILED)
                }

                throw LocalizedBadRequestException("Issue.no_draft_with_id", draftId)
            }

            // Only the draft's own draftOwner may report it.
            if (AssociationSemantics.getToOne(draft, "draftOwner") != loggedInUser) {
                throw LocalizedBadRequestException("IssuesResource.its_not_your_draft")
            }

            try {
                return draftService.reportDraft(draft).asIssue
            } catch (ex: DraftFlushException) {
                // The wrapped exception is rethrown, so callers see the underlying error instead
                // of DraftFlushException.
                throw ex.exception
            }
        }

        entity.require(Issue::project)

        // This assumes the incoming entity is a POJO; any other type fails the cast.
        val initialIssue = (entity as POJO).adapt(baseType.java) as Issue

        // A project that is null or cannot be found falls through to the field error below.
        initialIssue.project?.find()?.let {
            return create(initialIssue, it)
        }

        throw LocalizedFieldException("project", Issue::class.java,
                fieldRequiredError(Issue::class.java, "project"), "IssueDraftResource.project_is_required")
    }

    override fun doDelete(entity: DatabaseEntity) {
        (entity as Issue).xdEntity.markDeleted()
    }

    open override fun assertUpdateAccess() {
        val user = loggedInUser
        // This checks CREATE_ISSUE without a project, unlike create, which checks it within the
        // target project.
        if (!(user.asPersistentClass() as UserImpl).hasPermission(Permission.CREATE_ISSUE, user)) {
            throw ForbiddenException()
        }
    }

    companion object {
        protected val default: (Project) -> Entity = { IssueImpl.constructor(loggedInUser, it.entity) }

        fun forbidden(project: Project) = LocalizedForbiddenException("IssuesResource.no_permission_to_create_issue_in_project", project.name.toString())

        /**
         * The constructor parameter lets callers replace how the empty issue is built. The
         * permission check still runs first, and updateFrom then copies the given issue's fields
         * onto the new one.
         */
        fun create(issue: Issue, project: Project, constructor: (Project) -> Entity = default): Issue {
            val user = loggedInUser
            if ((user.asPersistentClass() as UserImpl).hasPermission(Permission.CREATE_ISSUE, project.entity, user)) {
                return constructor(project).asIssue.apply {
                    updateFrom(issue)
                }
            }
            throw forbidden(project)
        }

        // Ids containing letters are treated as readable issue ids, the rest as entity ids
        fun issueFromIdOrNull(store: TransientEntityStoreImpl, id: String): Entity? =
                if (".*[a-zA-Z]+.*".toRegex().matches(id)) {
                    // An id with any letter, such as "ABC-12", is looked up as a readable id.
                    IssueImpl.fromId(id)
                } else {
                    try {
                        // A letter-free id, such as "3-17", is parsed as an entity id. If the
                        // result is missing or is not an Issue, IssueImpl.fromId is tried as a
                        // fallback.
                        getSession(store).getEntity(PersistentEntityId.toEntityId(id))
                    } catch (iae: IllegalArgumentException) {
                        // A malformed id, a removed entity or a read-only transaction yields null
                        // here, which leads to the fromId fallback.
                        null
                    } catch (bre: EntityRemovedInDatabaseException) {
                        null
                    } catch (rte: ReadonlyTransactionException) {
                        null
                    }
                }?.takeIf { DnqUtils.`_instanceOf`(it, "Issue")} ?: IssueImpl.fromId(id)

        fun setContextSingleIssueSafe(store: TransientEntityStoreImpl, id: String) {
            // This does nothing when the id is unresolved or the issue is not readable; no error
            // is raised.
            issueFromIdOrNull(store, id)?.let {
                if (it.toXd<XdIssue>().isAccessible(Operation.READ)) {
                    GapContext.value.singleIssue = it
                }
            }
        }
    }
}
