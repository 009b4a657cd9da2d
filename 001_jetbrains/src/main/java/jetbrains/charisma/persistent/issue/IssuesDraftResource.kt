/*
 * Exposes the logged-in user's issue drafts as a REST collection that can be listed, fetched by
 * id, created, or replaced as a whole. Listing reads the user's ordered drafts. Creation checks
 * project permission, stores an empty draft, then copies the posted fields onto it. Replacement
 * updates drafts whose id is sent, creates those without an id, and deletes the rest.
 */
package jetbrains.charisma.persistent.issue

import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import jetbrains.charisma.persistence.user.DraftsProvider
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.GapContext
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.draftFilter
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.resources.BulkUpdateIgnore
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlin.sequences.Sequence
import kotlin.sequences.map
import mu.KLogging

@Path("admin/users/me/drafts")
@BulkUpdateIgnore
open class IssuesDraftResource() : IssuesResource(draftFilter), SequenceReplacer<DatabaseEntity> {
    companion object : KLogging()

    @PUT
    override fun put(newValue: List<jetbrains.gap.resource.Entity>): List<jetbrains.gap.resource.Entity> = super<SequenceReplacer>.put(newValue)

    override fun getAll(): Sequence<DatabaseEntity>
        {
            val orderedDrafts = DraftsProvider(loggedInUser).orderedDrafts
            return orderedDrafts.asSequence().map { it.asIssue }
        }

    override fun doCreate(entity: DatabaseEntity): DatabaseEntity {
        // The posted POJO is adapted only to read field values from; the stored draft is a
        // separate entity created below.
        val issue = (entity as POJO).adapt(baseType.java) as Issue
        val project = issue.project?.let { Project.find(it) }
        val user = loggedInUser
        // The permission check runs only when a project is given, so a draft without a project is
        // always allowed.
        if (project != null && !user.asPersistentClass<UserImpl>().hasPermission(Permission.CREATE_ISSUE, project.entity, user)) {
            throw forbidden(project)
        }
        val draft = DraftsProvider(loggedInUser).getNewDraft(project?.entity)
        // The empty draft is flushed before fields are applied, so the revert below undoes only
        // the field changes.
        flush()
        val xdIssue = draft.asIssue

        // Failures while applying fields are reverted, logged at trace level and passed on to the
        // caller; the empty draft stays stored.
        try {
            GapContext.value.setNewDraft(xdIssue.entity)
            xdIssue.summary = ""
            xdIssue.updateFrom(issue)
            flush()
        } catch (ignore: Throwable) {
            revert()
            logger.trace { ignore }
            throw ignore
        }

        return xdIssue
    }

    override fun getElementById(id: String): Any {
        val xdIssue = issueFromIdOrNull(store, id)?.toXd<XdIssue>()
        if (xdIssue != null && xdIssue.draftOwner?.entity == loggedInUser && !xdIssue.deleted) {
            return getElementResource(xdIssue.entity.asIssue)
        }

        // A missing draft yields 412 instead of 404 when the request carries an unmodified-since
        // condition.
        ifHasUnmodifiedSince { throw WebApplicationException(Response.Status.PRECONDITION_FAILED) }

        throw elementNotFound(id)
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        return IssueDraftElementResource(element, this)
    }

    override fun doSet(newValue: List<DatabaseEntity>): Sequence<DatabaseEntity> {
        // Each id matched below is removed from this map, so what remains is deleted. Example:
        // drafts {A, B}, new list [A with id, C without id]: A is updated, C created, B deleted.
        val currentDrafts = getAll().associateBy { it.id }.toMutableMap()

        newValue.forEach {
            if (it.provides(DatabaseEntity::id)) {
                // An id that is not among the user's drafts is skipped without error.
                currentDrafts.get(it.id)?.updateFrom(it)
                currentDrafts -= it.id
            } else {
                doCreate(it)
            }
        }

        currentDrafts.values.forEach { (it as Issue).xdEntity.delete() }

        return getAll()
    }

    override fun assertReplaceAccess() = assertAccess()
}
