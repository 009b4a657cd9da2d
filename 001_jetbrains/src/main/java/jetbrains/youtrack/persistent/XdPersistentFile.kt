/*
 * Defines a persistent file entity holding blob content and its name, extension, size, charset,
 * MIME type and a trust flag, with workflow and plugin access declared per property. getThumbnail
 * rejects new or content-changed transient entities, then asks getImageThumbnailSafe for a
 * thumbnail, returning it if produced and otherwise the file's own content stream.
 */
package jetbrains.youtrack.persistent

import java.io.InputStream
import jetbrains.charisma.persistence.attachments.getImageThumbnailSafe
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.files.FileMeta
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiPropertiesContainer
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlin.jvm.JvmOverloads
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.simple.containsNone
import mu.KLoggable
import mu.KLogging

@ApiPropertiesContainer
open class XdPersistentFile(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<PersistentFileImpl, XdPersistentFile>(), KLoggable by KLogging()

    var content: InputStream? by xdBlobProp()

    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW), ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)])
    @ApiDoc("The name of the file.")
    var name: String by xdRequiredStringProp {
        /**
         * The name may contain neither a forward slash nor a backslash.
         */
        containsNone("/\\")
    }

    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW)])
    @ApiDoc("The extension that defines the file type.")
    var extension: String? by xdStringProp()

    @ApiProperty(access = [ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW), ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)])
    @ApiDoc("The size of the attached file in bytes.")
    var size: Long by xdLongProp()

    var charset: String? by xdStringProp()

    @ApiProperty(access = [ApiPropertyAccess(access = Access.RW, scope = ApiScope.PLUGIN)])
    var mimeType: String? by xdStringProp()

    var trusted: Boolean by xdBooleanProp()

    /**
     * Java callers also get a three-argument overload that builds FileMeta from this entity.
     */
    @JvmOverloads
    fun getThumbnail(maxWidth: Int, maxHeight: Int, cropped: Boolean, fileMeta: FileMeta = FileMeta(this.entity)): InputStream {
        if (this.entity is TransientEntity) {
            // A new entity, or one whose content property has pending changes, throws
            // UnsupportedOperationException before any stream is opened.
            if ((this.entity as TransientEntity).isNew || (this.entity as TransientEntity).hasChanges("content")) {
                throw UnsupportedOperationException("Can't preview un-flushed file content")
            }
        }
        // The helper receives a getter rather than a stream, so it reads content itself; a null
        // blob throws IllegalStateException.
        val contentGetter = { this.content ?: error("No file content") }
        val inputStream = this.content ?: error("No file content")
        // If a thumbnail comes back, the separately fetched stream is closed and the thumbnail
        // returned; if null, that fetched stream goes to the caller, who must close it.
        return getImageThumbnailSafe(maxWidth, maxHeight, cropped, fileMeta, contentGetter)?.also { inputStream.close() } ?: inputStream
    }
}
