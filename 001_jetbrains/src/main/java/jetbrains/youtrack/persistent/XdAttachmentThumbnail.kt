/*
 * Models a thumbnail that is itself a persistent file, with a required link to one other
 * persistent file and integer width and height properties.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.panel.attachment.AttachmentThumbnailImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1

class XdAttachmentThumbnail(entity: Entity) : XdPersistentFile(entity) {

    companion object : XdLegacyEntityType<AttachmentThumbnailImpl, XdAttachmentThumbnail>()

    /**
     * xdLink1 makes this link mandatory, so it must point to exactly one file.
     */
    var imageFile by xdLink1(XdPersistentFile)
    var width by xdIntProp()
    var height by xdIntProp()

}
