/*
 * Exposes a stored issue entity as a REST resource: plain properties are persisted through
 * delegates, and derived values are computed on each read, such as the rendered description,
 * links, custom fields, applicable actions and the hidden attachment count. Read and write access
 * is decided per operation by the underlying XdIssue, and per property by canUpdateProperty.
 * updateFrom merges an incoming Issue into this one. A project move is tried first, then either
 * the description alone or all other properties are applied. The companion wraps existing entities
 * and runs search queries that return matching issue entities.
 */
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.HashSet

import javax.ws.rs.ClientErrorException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.core.Response.Status

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.main.toMutableSet
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldTypeAware
import jetbrains.charisma.persistence.customfields.IssueCustomField
import jetbrains.charisma.persistence.customfields.IssueCustomFieldPostProcessors
import jetbrains.charisma.persistence.customfields.ProjectCustomField
import jetbrains.charisma.persistence.customfields.TypesAwareCollection
import jetbrains.charisma.persistence.customfields.bundleTypeAwareCollection
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.charisma.persistent.issue.IssueVoters
import jetbrains.charisma.persistent.issue.IssueWatchers
import jetbrains.charisma.persistent.issueFolders.IssueTag
import jetbrains.charisma.persistent.link.IssueLink
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.persistent.visibility.Visibility
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.charisma.smartui.panel.links.IssuesView
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.bidir_collection
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser

import kotlin.reflect.KProperty1

import kotlinx.dnq.query.size
import kotlinx.dnq.toXd

/**
 * The same class serves as a wrapper around a stored entity (via wrap) and as the incoming request
 * body passed to updateFrom, where provides() tells which properties the client actually sent.
 */
open class Issue : XdDatabaseEntity(), Secured, IEntityContainer<Entity> {

    var created by long_nullable()
    var updated by long_nullable()

    /**
     * The version of the issue a client last saw: the time of its last update.
     */
    open val version by readOnlyDelegate { updated }
    var resolved by long_nullable()
    var numberInProject by long()
    var project: Project? by parent_many(Project::issues)
    var summary by string()
    var description by text()
    var usesMarkdown by boolean()
    /**
     * Rendered again on every read from description and usesMarkdown, with the current user's
     * profile settings and no JavaScript, so it always follows the stored text.
     */
    val wikifiedDescription by readOnlyDelegate {
        markupRenderFactory.createBuilder()
                .contextIssue(this.entity)
                .markdown(this.usesMarkdown)
                .noJs()
                .useSettingFromCurrentUserProfile()
                .render(this.description)
    }
    var reporter by directed(User::class)
    /**
     * Persisted under the name "updatedBy", not the property name.
     */
    var updater by directed(User::class).by("updatedBy")
    var draftOwner by directed(User::class)

    /**
     * True exactly while draftOwner is set, so clearing draftOwner through updateFrom makes
     * isDraft false.
     */
    open val isDraft: Boolean
        get() = draftOwner != null

    var visibility: Visibility? by nullableDelegate<_, Visibility>(IssueVisibilityDelegateFactory)
    var votes by integer()
    var comments by child_many(IssueComment::class, IssueComment::issue).resource(IssueComments)
    var draftComment: DraftIssueComment? by nullableDelegate<_, DraftIssueComment> { IssueDraftCommentDelegate(PropertyMetaData()) }
    var tags by bidir_collection(IssueTag::class, "issues") { source, name, oppositeName, type -> IssueTagsLinks(this, source, name, oppositeName, type, source, name, oppositeName, type) }
    open val links by readOnlyDelegate(IssueLinksResourceFactory) {
        // One view is shared by every IssueLink built from this issue's directed links in
        // linkAssociationsCache.
        val view = IssuesView(this.entity, Integer.MAX_VALUE)
        linkAssociationsCache.allDirectedLinks.map { IssueLink(view, it) }
    }
    open val externalIssue by readOnlyDelegate {
        // Null when no competitor link provider handles this issue.
        competitorLinksProviders.forIssue(this.entity)?.let { ExternalIssue(this.entity, it) }
    }
    open val fields by readOnlyDelegate(IssueCustomFieldResourceFactory) {
        val typeAwareCollection: TypesAwareCollection = bundleTypeAwareCollection
        val postProcessors: IssueCustomFieldPostProcessors = issueCustomFieldPostProcessors

        // Fields follow the project's sorted field order. A missing project fails with a
        // NullPointerException, and a project field with no CustomField throws
        // IllegalStateException. Each field is wrapped by its type's handler and then
        // post-processed.
        project!!.mpsClass.getSortedFields(project!!.entity).map { prEntity ->
            val projectCustomField: ProjectCustomField = XodusDatabase.wrap(ProjectCustomField::class.java, prEntity)
            val field: CustomField = projectCustomField.field ?: throw IllegalStateException()
            val typeAware: CustomFieldTypeAware = typeAwareCollection.getTypeAware(field.customFieldType)
            val issueCustomField = typeAware.wrapIssueCustomField(this,typeAware.wrapProjectCustomField(prEntity))
            postProcessors.postProcess(issueCustomField)
        }
    }

    @Deprecated("Use SSE instead")
    open val messages by readOnlyDelegate {
        GapContext.value.getMessagesOld(this.entity)
    }
    open val voters by readOnlyDelegate(SingleValueResourceFactory<Issue, IssueVoters>()) {
        XodusDatabase.wrap(IssueVoters::class.java, this.entity)
    }
    open val watchers by editableDelegate {
        IssueWatchers(this)
    }

    var attachments by directed_many(IssueAttachment::class).resource(IssueAttachmentsResourceFactory)
    open val hiddenAttachmentsCount by readOnlyDelegate {
        // Counts attachments the current user cannot see, e.g. 5 attachments of which 3 are
        // accessible gives 2.
        with(xdEntity) {
            attachments.size() - findAccessibleAttachments().size()
        }
    }
    open val subtasks by editableDelegate { IssueSubtasksLinkLambda(this).invoke() }
    open val parent by editableDelegate {
        IssueParentLinkLambda(this).invoke()
    }

    open val applicableActions by readOnlyDelegate(IssueActionResourceFactory) {
        // Actions come from providers for this issue's project only, and only those applicable to
        // this issue are kept.
        issueActionsProviders
                .getAllActions(listOf(project!!.entity))
                .filter { it.isApplicable(this.entity) }
                .map { IssueAction(it, this) }
    }

    /**
     * Derived from description and usesMarkdown.
     */
    var checkboxes: List<CheckBox>? by checkboxes(Issue::description, Issue::usesMarkdown)

    /**
     * Converted from entity on every access, not cached.
     */
    override val xdEntity: XdIssue
        get() = entity.toXd<XdIssue>()

    val idReadable: String
        get() = xdEntity.idReadable

    open val eventSourceTicket: String
        get() = createEventSourceTicket()

    @JsonIgnore override fun getWrappedEntity(): Entity? = entity

    @JsonIgnore override fun getEntityLocalId(): Long = entity.id.localId

    /**
     * Read, delete, update and link checks each ask the XdIssue whether the matching Operation is
     * accessible.
     */
    override fun canAccess() = xdEntity.isAccessible(Operation.READ)

    override fun canUpdateProperty(property: KProperty1<*, *>) =
        when (property) {
            Issue::draftComment, Issue::comments -> canComment()
            Issue::checkboxes -> canAccess()
            Issue::attachments -> IssueAttachmentImpl.canCreateAttachment(entity, loggedInUser)
            else -> super.canUpdateProperty(property)
        }

    override fun canDelete() = xdEntity.isAccessible(Operation.DELETE)
    override fun canUpdate() = xdEntity.isAccessible(Operation.UPDATE)

    /**
     * Tagging is allowed when the tag itself is updatable, or when the tag is visible and the user
     * holds PRIVATE_UPDATE_ISSUE in this issue's project.
     */
    fun canTagUntag(tag: IssueTag): Boolean = when {
        tag.canUpdate() -> true
        tag.canAccess() && canUpdatePrivate() -> true
        else -> false
    }

    fun canUpdatePrivate(): Boolean {
        val user = loggedInUser
        // Requires a project; a null project throws.
        return (asPersistentClass(user) as UserImpl).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, project!!.entity, user)
    }

    @get:JsonIgnore
    val issueId: String get() = "${project!!.shortName}-$numberInProject"

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)

        if (that is Issue) {
            val user = loggedInUser
            // The issue moves only if the user may create issues in the target project; otherwise
            // the project is left unchanged without any error.
            if (that.provides(Issue::project)) {
                val updatedProject = Project.find(that.project!!)
                if (user.toXd<XdUser>().hasPermissionInProject(Permission.CREATE_ISSUE, updatedProject.entity.toXd<XdProject>())) {
                    project = updatedProject
                }
            }

            // A request carrying a description applies nothing else except the project move above.
            if (that.provides(Issue::description)) {
                // The version is the updated timestamp, so a client that sends a version other
                // than the current one gets 409 Conflict. A request without a version skips this
                // check.
                if (that.provides(Issue::version) && that.version != version) {
                    throw ClientErrorException(Status.CONFLICT)
                }
                apply(that, Issue::description)
            } else {
                apply(that, Issue::summary)
                apply(that, Issue::resolved)
                apply(that, Issue::draftOwner)
                apply(that, Issue::visibility)
                // Incoming tags are resolved to stored tags by createTagToIssueLink before being
                // applied.
                applyCollection(that, Issue::tags, Issue::createTagToIssueLink)
                if (that.provides(Issue::fields)) {
                    // Current fields are indexed by id. Any incoming field id that this issue
                    // lacks throws IllegalStateException.
                    val thisFields = this.fields.associateBy { it.id }
                    val thatFields = that.fields
                    // fields with a condition are applied after the others
                    val conditionalFields = HashSet<IssueCustomField>()
                    for (thatField in thatFields) {
                        val thisField = thisFields[thatField.id]
                                ?: throw IllegalStateException("incompatible-issue-custom-field-${thatField.id}")

                        // Deferring fields whose project field has a condition means they are
                        // applied after all unconditional values from the same request.
                        if (thisField.projectCustomField?.condition == null) {
                            updateFieldValue(thisField, thatField)
                        } else {
                            conditionalFields.add(thatField)
                        }
                    }

                    // Conditional fields are kept in a HashSet, so no order among them is defined.
                    conditionalFields.forEach {
                        updateFieldValue(thisFields[it.id]!!, it)
                    }
                }
                if (that.provides(Issue::links)) {
                    // Link permission is checked before any link changes. Links can only be
                    // updated here, and an incoming id not among the current links fails on the
                    // null assertion.
                    assertCanLink()
                    val currentLinks = links.associateBy { it.id }
                    for (link in that.links) {
                        currentLinks[link.id]!!.updateFrom(link)
                    }
                }
                if (that.provides(Issue::comments)) {
                    // Every current comment id starts as a deletion candidate. An incoming comment
                    // without the deleted property is saved as new when the user may comment, and
                    // is silently dropped otherwise. One that carries the property and matches a
                    // current id is kept. E.g. current c1, c2, c3 with only c1 sent (with deleted)
                    // leaves c2 and c3 to be deleted.
                    val idsToRemove = comments.toMutableSet { it.id }
                    val canCreate = canComment()
                    that.comments.forEach {
                        if (!it.provides(IssueComment::deleted)) {
                            if (canCreate) {
                                (comments as MutableCollection<IssueComment>).add(it.save<IssueComment>())
                            }
                        } else if (idsToRemove.contains(it.id)) {
                            idsToRemove.remove(it.id)
                        }
                    }
                    // Omitted comments are deleted only for users with DELETE_NOT_OWN_COMMENT in
                    // the project; for others nothing is deleted.
                    if (user.toXd<XdUser>().hasPermissionInProject(Permission.DELETE_NOT_OWN_COMMENT, project!!.entity.toXd<XdProject>())) {
                        comments.forEach { if (idsToRemove.contains(it.id)) it.xdEntity.delete() }
                    }
                }
                if (that.provides(Issue::draftComment)) {
                    // Fails with 400 Bad Request before the draft is touched. A null draft in the
                    // request deletes the existing draft. Otherwise a new draft is saved, or the
                    // existing one is updated in place.
                    if (!loggedInUser.hasPermissionInProject(Permission.CREATE_COMMENT, project!!)) {
                        throw LocalizedBadRequestException("Issue.you_cant_create_comments")
                    }
                    val updatedDraftComment = that.draftComment
                    if (updatedDraftComment == null) {
                        draftComment?.xdEntity?.delete()
                    } else {
                        if (draftComment == null) {
                            draftComment = updatedDraftComment.save<DraftIssueComment>()
                        } else {
                            draftComment!!.updateFrom(updatedDraftComment)
                        }
                    }
                }
                // Watchers and voters merge through their own updateFrom.
                if (that.provides(Issue::watchers)) {
                    watchers.updateFrom(that.watchers)
                }
                if (that.provides(Issue::voters)) {
                    voters.updateFrom(that.voters)
                }
            }
        }
    }

    private fun updateFieldValue(thisField: IssueCustomField, thatField: IssueCustomField) {
        // Throws on the first field the user cannot update. Fields handled earlier in the same
        // loop have already been changed by then.
        if (!thisField.canUpdate()) {
            throw ForbiddenException("You have no permissions to update this field")
        }
        thisField.updateFrom(thatField)
    }

    /**
     * The tags of this issue, as sent in a request, resolved to the stored tags; a tag that cannot
     * be found fails the request.
     */
    fun createTagToIssueLink(): Collection<IssueTag> = tags.map { it.find() }

    /**
     * Requires a project; a null project throws.
     */
    fun canComment() = loggedInUser.hasPermissionInProject(Permission.CREATE_COMMENT, project!!.entity)

    fun assertCanLink() {
        if (!canLink()) {
            // The localized message receives issueId, so the project must be set.
            throw LocalizedForbiddenException("Issue.no_permission_to_link_issue", issueId)
        }
    }

    fun canLink() = xdEntity.isAccessible(Operation.LINK)

    private fun createEventSourceTicket(): String {
        // Each read of eventSourceTicket creates a new ticket for the logged-in user.
        return issueListenerContainer.createEventSourceTicket(this.entity, loggedInUser)
    }

    companion object {
        // no-arg constructor used to wrap existing entities
        val wrapConstructor = Issue::class.java.declaredConstructors.find { it.parameterTypes.isEmpty() }!!

        fun wrap(issueEntity: Entity): Issue {
            // Every call creates a fresh wrapper. The entity must be a TransientEntity or the cast
            // throws ClassCastException.
            return (wrapConstructor.newInstance() as Issue).apply { _setEntity(issueEntity as TransientEntity) }
        }

        /**
         * A null filter is parsed as an empty query within the folder, if any. The optional
         * callback goes into the parse Context.
         */
        fun getFiltered(folder: IssueFolder?,
                        filter: String?,
                        useImplicitSort: Boolean,
                        field: String = "query",
                        numberOfOrderedCallback: _FunctionTypes._void_P1_E0<in Int>? = null): Iterable<Entity> {
            val context = Context(numberOfOrderedCallback)
            val parseResult = parser.parse(QueryOperations.singleton(folder?.entity), filter ?: "", context)
            val me = loggedInUser
            val parseErrors = parseResult.getParseErrors(context, me).toList()

            if (parseErrors.isNotEmpty()) {
                // Any parse error aborts the search. The error names the request parameter given
                // by field, which defaults to "query".
                throw ParseErrorException(parseErrors, context, field, localizer.localizedMsg("Issue.cant_parse_search_query"))
            }

            // The request is secured before sorting is decided.
            val request = requestBuilderFactory.newRequestBuilder(parseResult, context).secure()

            // With implicit sort, the sort step is skipped only when the query can be ordered by
            // relevance. Without it, the sort step runs only when the query has an explicit sort.
            if (useImplicitSort) {
                if (!parseResultUtil.canBeSortedByRelevance(me, parseResult, folder?.entity)) {
                    request.sort()
                }
            } else if (parseResultUtil.hasExplicitSort(parseResult, folder?.entity, false)) {
                request.sort()
            }

            return request.issues()
        }

        val ACTIVITY_TYPES_PARAM = "activityTypes"
    }
}

/**
 * Builds a new Issue wrapper on every access.
 */
val Entity.asIssue: Issue
    get() = Issue.wrap(this)
