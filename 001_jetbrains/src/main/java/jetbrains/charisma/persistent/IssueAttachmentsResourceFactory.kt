/*
 * Supplies the attachments sub-resource of an issue. The factory wraps the parent issue in an
 * IssueAttachmentsResource, which adds issue-specific steps to the shared AttachmentsResource
 * logic. Adding and deleting go through the issue's persistent entity, each attached entity is
 * linked back to the issue, and the issue id names the zip archive.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.toXd

object IssueAttachmentsResourceFactory : ResourceFactory<Issue, Collection<IssueAttachment>> {

    override fun getSubResourceForEntity(parentIssue: Issue, property: KMutableProperty1<Issue, Collection<IssueAttachment>>, meta: MetaData<Issue, Collection<IssueAttachment>>): Any {
        return IssueAttachmentsResource(parentIssue, property, meta)
    }

    class IssueAttachmentsResource(
            parent: Issue,
            property: KMutableProperty1<Issue, Collection<IssueAttachment>>,
            meta: MetaData<Issue, Collection<IssueAttachment>>
    ) : AttachmentsResource<Issue>(parent, property, meta) {

        override fun addAttachment(attachment: Entity) {
            parent.xdEntity.addAttachment(attachment.toXd() as XdIssueAttachment)
        }

        override fun setParent(entity: IssueAttachment) {
            super.setParent(entity)
            // Runs after the base setParent step, so the attachment also points to this issue.
            entity.issue = parent
        }

        override fun doDelete(entity: IssueAttachment) {
            parent.xdEntity.removeAttachment(entity.entity.toXd() as XdIssueAttachment)
        }

        override val zipFileName get() = parent.issueId
    }
}
