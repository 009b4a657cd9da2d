/*
 * Wraps a stored issue entity in typed property delegates and adds issue behaviour on top of them.
 * Scalar fields and links are declared with DNQ delegates, and the delete policies on those links
 * decide what happens when either side is removed. Most methods pass this issue's entity, plus any
 * user or tag entities, to the companion's mpsType, then wrap the entities or iterables it returns
 * as XdIssue, XdUser, XdIssueTag or XdIssueComment. An issue is a draft exactly when draftOwner is
 * set, and that relaxes the required constraints on summary, numberInProject and created. The
 * top-level extensions read and write project-supplied custom fields as strings and reach
 * subtasks, duplicates and the parent issue by casting mpsType to IssueImpl.
 */
package jetbrains.youtrack.persistent

import java.net.URL
import jetbrains.charisma.persistent.IEntityContainer
import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.notificationsConfig
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMpsType
import jetbrains.youtrack.api.workflow.annotations.ApiMpsTypes
import jetbrains.youtrack.api.workflow.annotations.ApiPropertiesContainer
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.requireIf
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl
import jetbrains.charisma.plugins.SuppliedField
import jetbrains.charisma.service.issueFixBuild
import jetbrains.charisma.service.issueFixVersions
import jetbrains.charisma.service.issuePriority
import jetbrains.charisma.service.issueState
import jetbrains.charisma.service.issueSubsystem
import jetbrains.charisma.service.issueType
import jetbrains.dnq.lang.asPersistentClass
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.query.XdQuery

@ApiPropertiesContainer
open class XdIssue(entity: Entity) : XdEntity(entity), XdVisibilityEntity, XdTextContainer, IEntityContainer<Entity> {

    /**
     * The companion is the entity type used for lookup and creation, and the instance methods
     * below reach mpsType through it.
     */
    companion object : XdLegacyEntityType<IssueImpl, XdIssue>() {
        @ApiMethod(scopes = [ApiScope.WORKFLOW])
        @ApiDoc("Finds an issue by its visible ID.")
        @ApiDocReturns("The issue that is assigned the specified ID.")
        fun findById(@ApiDoc("The issue ID.") id: String?): XdIssue? {
            // A null id is passed straight to IssueImpl.fromId, and a null result from it comes
            // back as null rather than an exception.
            return IssueImpl.fromId(id)?.toXd()
        }

        fun new(reporter: XdUser, project: XdProject, init: XdIssue.() -> Unit = {}): XdIssue {
            // The issue is built from the reporter and project entities first, and init then runs
            // on the wrapped new issue before it is returned.
            return IssueImpl.constructor(reporter.entity, project.entity).toXd<XdIssue>().apply(init)
        }

        // Drafts may leave the property empty; all other issues must fill it in
        private fun <T> requiredForNonDrafts(): PropertyConstraintBuilder<XdIssue, T>.() -> Unit = {
            requireIf { !isDraft }
        }
    }

    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW),
        ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)])
    @ApiDoc("The date when the issue was last updated.")
    @ApiMpsType(ApiMpsTypes.INSTANT)
    var updated by xdLongProp()

    /**
     * Null means unresolved, and isResolved tests exactly that.
     */
    var resolved by xdNullableLongProp()

    @ApiProperty(access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.WORKFLOW)])
    @ApiDoc("The text that is entered as the issue summary.")
    var summary by xdStringProp(false, null, requiredForNonDrafts())

    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW),
        ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)])
    @ApiDoc("The issue number in the project.")
    var numberInProject by xdLongProp(constraints = requiredForNonDrafts())

    @ApiProperty(access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.WORKFLOW)])
    @ApiDoc("The text that is entered as the issue description.")
    var description by xdBlobStringProp()
    @ApiProperty(access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.WORKFLOW)], name = "isUsingMarkdown")
    @ApiDoc("When `true`, the issue description is parsed as Markdown. When `false`, the issue description is parsed as YouTrack Wiki.\nChanging this value does not transform the markup from one syntax to another.")
    @ApiMpsIgnore
    @ApiSince("2017.4.38870")
    override var usesMarkdown by xdBooleanProp()
    /**
     * Returns the raw description whatever usesMarkdown says, so callers must check usesMarkdown
     * to know how to parse it.
     */
    override val markupText: String?
        get() = description

    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW),
        ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)])
    @ApiDoc("The date when the issue was created.")
    @ApiMpsType(ApiMpsTypes.INSTANT)
    var created by xdLongProp(constraints = requiredForNonDrafts())

    val votes by xdIntProp()

    /**
     * Deleting the issue clears its voter links, but deleting a user fails while that user is
     * still linked here as a voter.
     */
    val voters: XdMutableQuery<XdUser> by xdLink0_N(XdUser::votedIssues, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.FAIL)
    @ApiProperty(access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.WORKFLOW)])
    @ApiDoc("The project to which the issue is assigned.")
    var project: XdProject by xdParent(XdProject::issues)
    var reporter by xdLink1(XdUser)
    var updatedBy by xdLink1(XdUser)
    /**
     * Setting this makes the issue a draft, and clearing it turns on the requiredForNonDrafts
     * checks.
     */
    var draftOwner by xdLink0_1(XdUser)
    var deleted by xdBooleanProp()
    var tmp by xdBooleanProp()

    @ApiProperty(access = [ApiPropertyAccess(scope = ApiScope.WORKFLOW)])
    @ApiDoc("The set of attachments that are attached to the issue.")
    val attachments by xdLink0_N(XdIssueAttachment, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    val comments by xdChildren0_N(XdIssueComment::issue)
    /**
     * A tag that is still linked to an issue cannot be deleted, because the target-delete policy
     * is FAIL.
     */
    val tags by xdLink0_N(XdIssueTag::issues, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.FAIL)

    /**
     * FAIL on both sides means neither this issue nor a linked group or user can be deleted while
     * the link exists.
     */
    override val permittedGroup by xdLink0_N(XdUserGroup::securedIssues, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)
    override val permittedUser by xdLink0_N(XdUser::visibleIssues, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)

    @ApiProperty(access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)], name = "jiraId")
    var importedId by xdStringProp(dbName = "jiraId")

    val idReadable: String
        get() {
            // A draft has no project number yet, so it shows a localized label instead of an ID.
            if (isDraft) return localizer.localizedMsg("Issue.Draft")
            // A number of zero or less shows as unassigned. For project short name ABC, 0 gives
            // ABC-??? and 42 gives ABC-42.
            val issueNumber = if (numberInProject <= 0) "???" else "$numberInProject"
            return "${project.shortName}-${issueNumber}"
        }

    val title: String
        get() = mpsType.getTitle(entity)

    val isDraft: Boolean
        get() = draftOwner != null

    val isResolved: Boolean
        get() = resolved != null

    fun isReported() = mpsType.isReported(entity)

    val becomesReported: Boolean
        get() = mpsType.becomesReported(entity)

    val explicitTags
        get() = mpsType.getExplicitTags(entity).asQuery(XdIssueTag)

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiDoc("Checks whether the specified tag is attached to an issue.")
    @ApiDocReturns("If the specified tag is attached to the issue, returns `true`.")
    fun hasTag(@ApiDoc("The name of the tag to check for the issue.") tagName: String) = mpsType.hasTag(tagName, entity)

    /**
     * The comment is created by mpsType with the given text and author entity, and tweak runs on
     * the wrapped comment afterwards.
     */
    fun addComment(text: String = "Default comment text",
                   author: XdUser = loggedInUser.toXd(),
                   tweak: XdIssueComment.() -> Unit = {}): XdIssueComment = mpsType.addComment(text, author.entity, entity).toXd<XdIssueComment>().apply(tweak)

    fun getCommentsCount() = mpsType.getCommentsCount(entity)

    fun getComments(): Iterable<XdIssueComment> = mpsType.getComments(entity).map { it.toXd<XdIssueComment>() }

    fun addAttachment(attachment: XdIssueAttachment) {
        mpsType.addAttachment(attachment.entity, entity)
    }

    fun removeAttachment(attachment: XdIssueAttachment) {
        mpsType.removeAttachment(attachment.entity, entity)
    }

    fun addVote(voter: XdUser = loggedInUser.toXd()) {
        mpsType.vote(voter.entity, entity)
    }

    fun hasVote(voter: XdUser = loggedInUser.toXd()) = mpsType.hasVote(voter.entity, entity)

    /**
     * Unlike addVote, this always acts for the logged-in user and passes loggedInUser without
     * converting it.
     */
    fun removeVote() {
        mpsType.unvote(loggedInUser, entity)
    }

    /**
     * The check goes through mpsType with the operation, the user entity and this issue's entity,
     * and the user defaults to whoever is logged in.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()) =
            mpsType.isAccessible(operation, user.entity, entity)

    fun markDeleted() {
        mpsType.delete(entity)
    }

    fun unmarkDeleted() {
        mpsType.undelete(entity)
    }

    fun unwatch(user: XdUser = loggedInUser.toXd()) {
        mpsType.unwatch(user.entity, entity)
    }

    fun watch(user: XdUser = loggedInUser.toXd()) {
        mpsType.watch(user.entity, entity)
    }

    fun hasStar(user: XdUser = loggedInUser.toXd()) = mpsType.isStarred(user.entity, entity)

    fun getDuplicatesWithTag(tag: XdIssueTag) = mpsType.getDuplicatesWithTag(tag.entity, entity).asQuery(XdIssue)

    fun findTags(user: XdUser = loggedInUser.toXd()) = mpsType.getTags(user.entity, entity).asQuery(XdIssueTag)

    /**
     * Starts from this issue's attachment link and filters it with
     * IssueAttachmentImpl.applyPermissions for the given user and operation, which default to the
     * logged-in user and READ.
     */
    fun findAccessibleAttachments(operation: Operation = Operation.READ, user: XdUser = loggedInUser.toXd()) =
            IssueAttachmentImpl.applyPermissions(this.attachments.entityIterable, user.entity, operation).asQuery(XdIssueAttachment)

    fun clear() {
        mpsType.clear(entity)
    }

    fun clone(): XdIssue = mpsType.clone(entity).toXd()

    fun doUpdate(user: XdUser) {
        mpsType.doUpdate(user.entity, entity)
    }

    /**
     * mpsType always supplies the URL. The relative form keeps only its path component, so any
     * query or fragment is dropped.
     */
    fun getUrl(relative: Boolean = false): String {
        val absoluteUrl = mpsType.getUrl(entity)
        return if (relative) {
            val baseUrl = notificationsConfig.toXd<XdNotificationsConfig>().baseUrl
            // An absolute URL ignores the base URL when resolved, so an issue URL whose path is
            // /issue/ABC-1 yields /issue/ABC-1. A malformed base URL makes the URL constructor
            // throw MalformedURLException.
            return URL(URL(baseUrl), absoluteUrl).path
        } else absoluteUrl
    }

    fun beforeWorkflow() {
        mpsType.beforeWorkflow(entity)
    }

    fun afterWorkflow() {
        mpsType.afterWorkflow(entity)
    }

    /**
     * The three flags go to mpsType in this order, followed by the entity, so the argument order
     * here must match.
     */
    fun resetProjectData(isDraft: Boolean, isNew: Boolean, forceResetingNumber: Boolean) {
        mpsType.resetProjectData(isDraft, isNew, forceResetingNumber, entity)
    }

    /**
     * Copies custom field values from the source issue into this one, not the other way round.
     */
    fun copyCustomFields(from: XdIssue) {
        mpsType.copyCustomFields(from.entity, entity)
    }

    fun isInDuplicateCluster() = mpsType.isInDuplicateCluster(entity)

    fun getDuplicateCluster() = mpsType.getDuplicateCluster(entity).asQuery(XdIssue)

    fun getRootDuplicate(): XdIssue? = mpsType.getRootDuplicate(entity)?.toXd()

    fun isDuplicateRoot() = mpsType.isDuplicateRoot(entity)

    /**
     * Implements IEntityContainer by exposing the wrapped entity and its local id within the
     * store.
     */
    override fun getWrappedEntity(): Entity = entity

    override fun getEntityLocalId(): Long = entity.id.localId

    fun canChangeProject(user: XdUser = loggedInUser.toXd()) = mpsType.canChangeProject(user.entity, entity)

    /**
     * Passes null as the first argument, where other calls pass a user entity.
     */
    fun getAllVoters() = mpsType.getAllVoters(null, entity).asQuery(XdUser)

}

/**
 * Each access looks up the supplied field anew, so the value comes from whatever project the issue
 * belongs to at that moment.
 */
var XdIssue.state by suppliedField(issueState)

var XdIssue.priority by suppliedField(issuePriority)

var XdIssue.type by suppliedField(issueType)

var XdIssue.subsystem by suppliedField(issueSubsystem)

var XdIssue.fixedInBuild by suppliedField(issueFixBuild)

var XdIssue.fixVersions by suppliedField(issueFixVersions)

/**
 * The cast to IssueImpl throws ClassCastException if mpsType is any other class. The subtask
 * iterable is wrapped as a query.
 */
val XdIssue.subtasks: XdQuery<XdIssue>
    get() = (with(XdIssue) { mpsType } as IssueImpl).getSubtasks(this.entity).asQuery(XdIssue)

/**
 * A null result from getDuplicates gives null, and any other result is wrapped with XdIssue.wrap.
 */
val XdIssue.duplicates: XdIssue?
    get() = (with(XdIssue) { mpsType } as IssueImpl).getDuplicates(this.entity)?.let { XdIssue.wrap(it) }

val XdIssue.parent: XdIssue?
    get() = (with(XdIssue) { mpsType } as IssueImpl).getParentIssue(this.entity)?.toXd()

// Exposes a supplied custom field of the issue's project as a string value; null resets the field.
private fun suppliedField(field: SuppliedField): ReadWriteProperty<XdIssue, String?> {
    return object : ReadWriteProperty<XdIssue, String?> {
        /**
         * The project custom field is looked up on every read, and its implementation renders this
         * issue's value as a string.
         */
        override fun getValue(thisRef: XdIssue, property: KProperty<*>): String? {
            val projectCustomFieldEntity = field.getProjectField(thisRef.project.entity)
            return projectCustomFieldEntity.asPersistentClass<ProjectCustomFieldImpl>().getValueString(thisRef.entity, projectCustomFieldEntity)
        }

        override fun setValue(thisRef: XdIssue, property: KProperty<*>, value: String?) {
            // Clearing goes through the field's prototype with a null value, so no project field
            // lookup is needed.
            if (value == null) {
                val prototype = field.getPrototype()
                prototype.asPersistentClass<CustomFieldPrototypeImpl>().setValue(thisRef.entity, null, prototype)
            } else {
                // A non-null value is set as a string through the project's own field, which
                // handles turning the string into the stored value.
                val projectCustomFieldEntity = field.getProjectField(thisRef.project.entity)
                projectCustomFieldEntity.asPersistentClass<ProjectCustomFieldImpl>().setValueString(thisRef.entity, value, projectCustomFieldEntity)
            }
        }
    }
}
