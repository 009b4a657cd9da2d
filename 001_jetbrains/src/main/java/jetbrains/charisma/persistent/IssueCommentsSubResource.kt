/*
 * Serves an issue's comments as a child collection and checks the caller's permissions. Creation
 * goes through doCreate: a request that carries a draftId publishes that draft, and any other
 * request creates a comment the normal way through the base class. A lookup by id searches all
 * comments of the base sequence. It answers "not found" both for a missing comment and for one the
 * caller cannot access.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.main.findById
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.gaprest.filters.gapRequest

import kotlin.reflect.KMutableProperty1

class IssueCommentsSubResource(
        private val outer: IssueComments,
        parent: Issue,
        property: KMutableProperty1<Issue, Collection<IssueComment>>,
        meta: MetaData<Issue, Collection<IssueComment>>,
        superEntity: Issue,
        superProperty: KMutableProperty1<Issue, Collection<IssueComment>>,
        superMeta: MetaData<Issue, Collection<IssueComment>>,
        superClass: Class<out IssueComment>
): XodusChildEntitySequenceResource<Issue, IssueComment>(superEntity, superProperty, superMeta, superClass) {

    override fun doCreate(entity: IssueComment): IssueComment {
        // When commenting is refused, the error message names the parent's project, and the `!!`
        // throws if that project is null.
        if(!parent.canComment()) {
            throw LocalizedForbiddenException("Issue.no_permission_to_create_issue_in_project", arrayOf(parent.project!!.name))
        }
        // If there is no current request or no draftId parameter, the value is null and the
        // comment is created the normal way.
        val draftId = gapRequest?.getParameter("draftId")
        if (draftId != null) {
            // Publishing a draft turns it into a regular comment
            val comment = findById(DraftIssueComment::class, draftId)
            // On the draft path the posted entity is ignored, and the result is the draft's
            // reported entity.
            val entity = comment?.xdEntity?.report()?.entity
            return when {
                // If the draft is not found or its report yields no entity, the request is
                // rejected and the error carries the given id.
                entity != null -> XodusDatabase.wrap(IssueComment::class.java, entity)
                else -> throw LocalizedBadRequestException("Issue.no_draft_with_id", arrayOf(draftId))
            }
        }
        return super.doCreate(entity)
    }

    override fun getElementById(id: String): Any {
        // Scans every comment linearly and takes the first one with a matching id.
        val element = getAll().filter { it.id == id }.firstOrNull()
        when {
            element == null -> throw elementNotFound(id)
            // An inaccessible comment throws the same error as a missing one, so a caller cannot
            // tell the two apart.
            !element.canAccess() -> throw elementNotFound(id)
        }
        return getElementResource(element!!)
    }
}
