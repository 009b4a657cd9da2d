/*
 * Persists an issue comment as an abstract base entity: timestamps, text stored as a blob string,
 * a Markdown flag, attachments, and the groups and users it is visible to. A new instance gets its
 * creation time from doInit. Attachment changes go through mpsType with both raw entities, not
 * through the link directly.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.BaseCommentImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiPropertiesContainer
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp

@ApiPropertiesContainer
abstract class XdBaseIssueComment(entity: Entity) : XdEntity(entity), XdVisibilityEntity, XdTextContainer {
    companion object : XdLegacyEntityType<BaseCommentImpl, XdBaseIssueComment>() {
        /**
         * Sets only created to the current epoch milliseconds. updated is left untouched, so
         * callers must set it themselves.
         */
        internal fun XdBaseIssueComment.doInit() {
            created = System.currentTimeMillis()
        }
    }

    var created: Long by xdLongProp()
    var updated: Long by xdLongProp()

    var text by xdBlobStringProp()

    @ApiProperty(name = "isUsingMarkdown", access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.WORKFLOW)])
    @ApiMpsIgnore
    @ApiDoc("When `true`, the comment text is parsed as Markdown. When `false`, the comment text is parsed as YouTrack Wiki.\nChanging this value does not transform the markup from one syntax to another.")
    @ApiSince("2017.4.38870")
    override var usesMarkdown by xdBooleanProp()

    /**
     * Returns the raw stored text without transforming it, so it is null whenever no text has been
     * set.
     */
    override val markupText: String?
        get() = text

    abstract val issue: XdIssue
    /**
     * Deleting the comment cascades to its attachments. Deleting an attachment only clears it from
     * this link. The inverse side is XdIssueAttachment.comment.
     */
    val attachments by xdLink0_N(XdIssueAttachment::comment, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Passes both underlying entities to mpsType, which performs the linking.
     */
    fun addAttachment(attachment: XdIssueAttachment) {
        mpsType.addAttachment(attachment.entity, entity)
    }

    fun removeAttachment(attachment: XdIssueAttachment) {
        mpsType.removeAttachment(attachment.entity, entity)
    }

    override val permittedGroup by xdLink0_N(XdUserGroup::securedComments)
    override val permittedUser by xdLink0_N(XdUser::visibleComments)
}
