/*
 * Exposes an issue attachment as a REST resource backed by a database entity, whose properties are
 * mapped to stored fields through delegates. Most fields read straight from the entity, while
 * base64Content, url, visibility, comment and thumbnailURL compute or convert their values on
 * access. Each permission check requires READ access to the parent issue and the matching
 * operation on the attachment itself. updateFrom copies name, visibility and content from an
 * incoming resource, rejecting bad names, and refreshes the updated timestamp only when the entity
 * actually changed.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.main.fileUrl
import jetbrains.charisma.persistence.attachments.imageSupport
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Base64Attach
import jetbrains.charisma.persistent.BaseIssueComment
import jetbrains.charisma.persistent.Comments
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.visibility.Visibility
import jetbrains.charisma.persistent.visibility.VisibilityDelegate
import jetbrains.charisma.smartui.panel.attachment.AttachmentThumbnailImpl
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.api.misc.ImageSupport
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.helpers.BidirFromManyWrapper
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class IssueAttachment : XdDatabaseEntity(), Secured {
    var name: String? by string()
    val author: User? by directed(User::class)
    val created: Long by long()
    var updated: Long by long()
    val size: Long by long()
    val extension: String? by string()
    val charset: String? by string()
    val mimeType: String? by string()
    val metaData: String? by string()
    val draft: Boolean by boolean()
    val removed: Boolean by boolean()
    /**
     * Reading encodes the whole stored attachment as a base64 string on every access, so large
     * files cost a full encode each time; writing decodes the string and replaces the entity
     * content through updateFromBase64.
     */
    var base64Content: String by delegate {
        object : PropertyDelegate<IssueAttachment, String>(simple()) {
            override fun getValue(thisRef: IssueAttachment, property: KProperty<*>): String =
                Base64Attach.createFromIssueAttachment(thisRef.entity).toBase64String()

            override fun setValue(thisRef: IssueAttachment, property: KProperty<*>, value: String) {
                thisRef.xdEntity.updateFromBase64(Base64Attach.createFromString(value))
            }
        }
    }
    val url: String? by readOnlyDelegate {
        // A removed attachment reports a null url, while any other attachment gets the entity's
        // file URL.
        when (removed) {
            true -> null
            else -> this.xdEntity.fileUrl()
        }
    }
    /**
     * Restricted visibility is kept in the links named by the two property names, and making the
     * attachment visible to all users clears the entity's visibility settings.
     */
    var visibility: Visibility? by nullableDelegate<_, Visibility> {
        object : VisibilityDelegate<IssueAttachment>() {
            override val groupPropertyName: String = "securedAttachments"
            override val userPropertyName: String = "visibleAttachments"

            override fun isSecured(thisRef: IssueAttachment): Boolean =
                thisRef.xdEntity.isSecured

            override fun setVisibleToAllUsers(thisRef: IssueAttachment) {
                thisRef.xdEntity.removeVisibilitySettings()
            }
        }
    }
    var issue: Issue? by directed(Issue::class)
    var comment: BaseIssueComment? by nullableDelegate<_, BaseIssueComment> {
        object : BidirFromManyWrapper<IssueAttachment, BaseIssueComment>(
            BaseIssueComment::class.java,
            "attachments",
            LinkMetaData(null, ChildLinkResourceFactory())) {

            override fun getValue(thisRef: IssueAttachment, property: KProperty<*>): BaseIssueComment? {
                // The raw comment found through the "attachments" link is passed to
                // Comments.wrapComment before it is returned, and an unlinked attachment yields
                // null.
                return this.getRawValue(property, thisRef)?.let { Comments.wrapComment(it) }
            }

        }
    }

    // Thumbnail size comes from the "$width"/"$height" request parameters, 96x64 by default
    val thumbnailURL: String? by readOnlyDelegate {
        // Only images that are not removed get a thumbnail URL, and every other attachment reports
        // null.
        if (xdEntity.isImage && !removed) {
            // A missing parameter falls back to the default, but a non-numeric one makes toInt
            // throw. For example, a request with only $width=200 gives a 200x64 thumbnail.
            val width = gapRequest?.getParameter("\$" + "width")?.toInt() ?: 96
            val height = gapRequest?.getParameter("\$" + "height")?.toInt() ?: 64
            StringBuilder()
                .append(AttachmentThumbnailImpl.getThumbnail(entity, width, height).fileUrl(width, height))
                .append("&updated=").append(updated).toString()
        } else {
            null
        }
    }

    val imageDimension: ImageSupport.Dimension by readOnlyDelegate { imageSupport.getDimension(entity) }

    override val xdEntity: XdIssueAttachment
        get() = entity.toXd()

    /**
     * The issue check runs first, so an attachment on an unreadable issue is refused whatever its
     * own permissions say.
     */
    override fun canAccess(): Boolean =
        isIssueAccessible() && xdEntity.isAccessible(Operation.READ)

    override fun canUpdate(): Boolean =
        isIssueAccessible() && xdEntity.isAccessible(Operation.UPDATE)

    override fun canDelete(): Boolean =
        isIssueAccessible() && xdEntity.isAccessible(Operation.DELETE)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // The base class applies its own fields before the attachment-specific ones below.
        super.updateFrom(that)
        if (that is IssueAttachment) {
            // attachment names must not contain path separators
            apply(that, IssueAttachment::name) {
                val name = it.name
                // For example, "docs/a.txt" or "a\b.png" is rejected with the offending name in
                // the error, and a null name passes through.
                if (name != null && (name.contains('/') || name.contains('\\')))
                    throw LocalizedBadRequestException("IssueAttachment.bad_name", name)
                name
            }

            apply(that, IssueAttachment::visibility)

            apply(that, IssueAttachment::base64Content)

            // Resending unchanged values leaves the entity without changes, so updated keeps its
            // old value.
            if (entity.hasChanges()) {
                updated = System.currentTimeMillis()
            }
        }
    }

    /**
     * This requires a linked issue, because the non-null assertion throws when issue is null.
     */
    private fun isIssueAccessible(): Boolean =
        issue!!.xdEntity.isAccessible(Operation.READ)
}
