/*
 * Exposes a comment's attachments as a REST sub-resource. The factory binds a
 * BaseCommentAttachmentsResource to the parent comment, its property and its metadata. That
 * resource sends additions and removals through the comment's persistent entity, and it ties each
 * attachment to the comment's issue.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.toXd

object BaseCommentAttachmentsResourceFactory : ResourceFactory<BaseIssueComment, Collection<IssueAttachment>> {
    override fun getSubResourceForEntity(
        parent: BaseIssueComment,
        property: KMutableProperty1<BaseIssueComment, Collection<IssueAttachment>>,
        meta: MetaData<BaseIssueComment, Collection<IssueAttachment>>
    ): Any {
        return BaseCommentAttachmentsResource(parent, property, meta)
    }

    class BaseCommentAttachmentsResource(
        parent: BaseIssueComment,
        property: KMutableProperty1<BaseIssueComment, Collection<IssueAttachment>>,
        meta: MetaData<BaseIssueComment, Collection<IssueAttachment>>
    ) : AttachmentsResource<BaseIssueComment>(parent, property, meta) {

        /**
         * Removal is done by the parent comment's entity, not by the attachment itself.
         */
        override fun doDelete(entity: IssueAttachment) {
            parent.xdEntity.removeAttachment(entity.entity.toXd())
        }

        override fun setParent(entity: IssueAttachment) {
            super.setParent(entity)
            // After the inherited parent setup, the attachment also gets the comment's issue,
            // which may be null.
            entity.issue = parent.issue
        }

        override fun addAttachment(attachment: Entity) {
            parent.xdEntity.addAttachment(attachment.toXd())
        }

        /**
         * The comment's id is used as the name of the zip archive.
         */
        override val zipFileName get() = parent.id
    }

}
