/*
 * Resolves image attachment dimensions and builds their URLs, caching the dimensions in the
 * attachment's metaData string. getDimension parses that cache when it is non-empty. Otherwise it
 * computes the size from the content through ImageBlackMagic or FileMeta.countDimension and queues
 * a user UI action that stores the result. canResize and getAttachmentUrl both build on
 * getDimension.
 */
package jetbrains.charisma.persistence.attachments

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.dnq.lang.asPersistentClass
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.files.FileMeta
import jetbrains.youtrack.api.misc.ImageSupport
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdPersistentFile
import kotlinx.dnq.toXd
import webr.framework.url.UrlUtil

class ImageSupportImpl : ImageSupport {

    companion object {
        val AMP = "&".toRegex()
        private val thumbnailsSupportedMimeTypes = listOf("image/jpeg", "image/bmp", "image/jpg", "image/bpm", "image/png")
        /**
         * This configuration key holds the largest pixel count, width times height, that canResize
         * accepts. When it is unset, 64000000 applies.
         */
        val MAX_ATTACHMENT_TO_RESIZE = "jetbrains.youtrack.attachments.maxDimensionToResize"
    }

    override fun getAttachmentUrl(file: Entity): String {
        val dimension = getDimension(file)
        val sb = StringBuilder(UrlUtil.getPersistentFileUrl(file, null, null, true))
        // The dimension fragment follows the persistent-file URL, and appendUpdatedTime then adds
        // the attachment's updated time as the u parameter.
        sb.append('&').append(dimension.stringValue)
        return appendUpdatedTime(file, sb).toString()
    }

    override fun getDimension(file: Entity): ImageSupport.Dimension {
        return getDimension(file.toXd<XdIssueAttachment>())
    }

    override fun canResize(file: Entity): Boolean {
        return canResize(file.toXd<XdIssueAttachment>())
    }

    private fun getDimension(file: XdIssueAttachment): ImageSupport.Dimension {
        val s = file.metaData
        return if (s?.isNotEmpty() == true) {
            dimensionFromString(s)
        } else {
            val dimension = calculateDimension(file)
            // The metaData write is deferred to userUIActionsContainer. Until that action runs,
            // each call finds metaData empty and computes the dimension again.
            userUIActionsContainer.addAction { file.metaData = dimension.stringValue }
            dimension
        }
    }

    fun canResize(file: XdIssueAttachment): Boolean {
        val dimension = getDimension(file)
        return when (file.mimeType?.toLowerCase()) {
            in thumbnailsSupportedMimeTypes -> {
                // The product is computed as a Long so that large sides cannot overflow Int. For
                // example, 10000x8000 gives 80000000, which is above the 64000000 default, so the
                // image is not resized.
                val dim = dimension.height.toLong() * dimension.width
                dim <= ConfigurationParameter.getParameter(MAX_ATTACHMENT_TO_RESIZE)?.toInt() ?: 64000000
            }
            else -> false
        }
    }

    private fun calculateDimension(file: XdPersistentFile): ImageSupport.Dimension {
        val content = file.content
        return if (content != null) {
            // ImageBlackMagic is tried first. If it returns null, or there is no content,
            // FileMeta.countDimension is used instead, and its -1 sides become NoDimension.
            ImageBlackMagic.dimensionsOf(content) ?: file.entity.dimension()
        } else
            file.entity.dimension()
    }

    private fun Entity.dimension(): ImageSupport.Dimension {
        val dimension = FileMeta.countDimension(this)
        val width = dimension.width
        val height = dimension.height
        return when {
            width == -1 || height == -1 -> NoDimension
            else -> ImageDimension(width, height)
        }
    }

    private fun dimensionFromString(str: String): ImageSupport.Dimension {
        // expected: rw=Xxx&rh=Yyy
        val s = str.split(AMP).dropLastWhile(String::isEmpty)
        return if (s.size == 2) {
            // substring(3) strips the three-character rw= and rh= prefixes, so "rw=640&rh=480"
            // gives 640x480. The two parts are read by position, not by key, and any other part
            // count yields NoDimension.
            val wWidth = Integer.parseInt(s[0].substring(3))
            val hHeight = Integer.parseInt(s[1].substring(3))
            ImageDimension(wWidth, hHeight)
        } else NoDimension
    }

    private fun appendUpdatedTime(file: Entity, sb: StringBuilder): StringBuilder {
        sb.append("&u=")
        sb.append(file.asPersistentClass<IssueAttachmentImpl>().getUpdated(file))
        return sb
    }
}
