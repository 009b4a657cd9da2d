/*
 * Models an issue attachment as a persisted file entity with an author, visibility links to user
 * groups and users, timestamps, status flags and links to its issue and comment. Access checks,
 * renaming, base64 updates and image detection all pass the raw entity to mpsType and return its
 * result. The companion offers three ways to create an attachment: from a stream, a disk upload
 * item or a base64 payload.
 */
package jetbrains.youtrack.persistent

import java.io.InputStream

import jetbrains.charisma.persistent.Base64Attach
import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiPropertiesContainer
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.security.Operation

import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

import org.apache.commons.fileupload.disk.DiskFileItem

@ApiPropertiesContainer
class XdIssueAttachment(entity: Entity) : XdPersistentFile(entity), XdVisibilityEntity {
    var author by xdLink0_1(XdUser)

    /**
     * Both visibility links are two-way: the property named on the other side is the matching
     * back-reference on XdUserGroup or XdUser.
     */
    override val permittedGroup by xdLink0_N(XdUserGroup::securedAttachments)

    override val permittedUser by xdLink0_N(XdUser::visibleAttachments)

    var created by xdRequiredLongProp()
    var updated by xdRequiredLongProp()

    var jiraId by xdStringProp()

    var metaData by xdStringProp()

    @ApiProperty(name = "isRemoved", access = [ApiPropertyAccess(Access.R, scope = ApiScope.WORKFLOW)])
    @ApiMpsIgnore
    @ApiDoc("If the attachment is removed, this property is `true`.")
    var removed by xdBooleanProp()

    var draft by xdBooleanProp()

    var accessCode by xdStringProp()

    /**
     * Deleting the target issue also deletes this attachment.
     */
    var issue: XdIssue? by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Deleting this attachment removes it from the comment's attachments, while deleting the
     * comment deletes the attachment.
     */
    var comment: XdBaseIssueComment? by xdLink0_1(XdBaseIssueComment::attachments, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * The default user is the current user, converted with toXd; the check itself is done by
     * mpsType on the raw entities.
     */
    fun isAccessible(operation: Operation = Operation.READ, user: XdUser = currentUser.get().toXd()): Boolean {
        return mpsType.isAccessible(user.entity, operation, entity)
    }

    fun withName(name: String) {
        mpsType.setName(name, entity)
    }

    fun updateFromBase64(content: Base64Attach?) {
        mpsType.updateFromBase64(content, entity)
    }

    val isImage: Boolean get() {
        return mpsType.isImage(entity)
    }

    companion object : XdLegacyEntityType<IssueAttachmentImpl, XdIssueAttachment>() {

        /**
         * content is assigned before init runs, so init can read or replace it; a null stream is
         * accepted.
         */
        fun new(inputStream: InputStream?, init: XdIssueAttachment.() -> Unit = {}): XdIssueAttachment {
            return new {
                content = inputStream
                init()
            }
        }

        /**
         * A null init is skipped through the safe call, leaving the entity built by
         * IssueAttachmentImpl.constructor unchanged.
         */
        fun new(fileItem: DiskFileItem, init: (XdIssueAttachment.() -> Unit)? = {}): XdIssueAttachment {
            val entity = IssueAttachmentImpl.constructor(fileItem)
            return entity.toXd<XdIssueAttachment>().apply { init?.invoke(this) }
        }

        /**
         * Returns null when fromBase64 yields no entity, and init then never runs.
         */
        fun new(base64: Base64Attach, init: XdIssueAttachment.() -> Unit = {}): XdIssueAttachment? {
            return IssueAttachmentImpl.fromBase64(base64)?.toXd<XdIssueAttachment>()?.apply(init)
        }
    }
}
