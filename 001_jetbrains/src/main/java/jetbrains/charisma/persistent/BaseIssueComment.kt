/*
 * Serves as the REST-facing base for issue comments, backed by an XdBaseIssueComment converted
 * from the stored entity. Subclasses supply the issue and author. The preview is rendered from
 * text, the markdown flag and the issue's entity. Attachments are served through
 * BaseCommentAttachmentsResourceFactory.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.charisma.persistent.visibility.Visibility
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdBaseIssueComment
import kotlinx.dnq.toXd

abstract class BaseIssueComment() : XdDatabaseEntity(), Secured {

    abstract val issue: Issue?

    abstract val author: User?

    override val xdEntity: XdBaseIssueComment
        get() = entity.toXd()

    open var text by text_()

    open var usesMarkdown by boolean()

    /**
     * Scripts are disabled with noJs, and a missing issue passes a null context to the renderer.
     */
    open val textPreview by readOnlyDelegate {
        markupRenderFactory.createBuilder().markdown(usesMarkdown).noJs()
            .contextIssue(issue?.entity).render(text)
    }

    open val created by long_nullable()

    open val updated by long_nullable()

    /**
     * Reads and writes go through a BaseIssueCommentVisibilityDelegate bound to this comment.
     */
    open var visibility: Visibility? by nullableDelegate<_, Visibility> { BaseIssueCommentVisibilityDelegate(this) }

    /**
     * Linked both ways with IssueAttachment.comment, and handled as a sub-resource by the
     * attachments factory.
     */
    var attachments by bidir_many<BaseIssueComment, IssueAttachment>(IssueAttachment::comment)
        .resource(BaseCommentAttachmentsResourceFactory)

    /**
     * Here only visibility, text and attachments are copied, in that order, while usesMarkdown,
     * created and updated stay unchanged.
     */
    open override fun updateFrom(that: Entity) {
        apply(that, BaseIssueComment::visibility)
        apply(that, BaseIssueComment::text)
        apply(that, BaseIssueComment::attachments)
    }
}
