/*
 * Accepts a multipart logo upload and stores a thumbnail of it as the application logo. The
 * license flag is checked first. The upload is then saved as a temporary persistent file, a 250 by
 * 80 thumbnail is made from its bytes, and the temporary file is deleted. The thumbnail becomes a
 * new persistent image file on the application metadata, and its url is returned.
 * LogoResourceFactory uses this class as the base of its logo sub-resources.
 */
package jetbrains.charisma.persistent.globalSettings

import eu.medsea.mimeutil.MimeUtil

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.main.CharismaLicenseChecker
import jetbrains.charisma.persistence.attachments.getImageThumbnailSafe
import jetbrains.charisma.persistent.appearanceSettings
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.util.ByteArraySizedInputStream
import jetbrains.ring.license.LicenseFlag
import jetbrains.teamsys.dnq.runtime.files.FileMeta
import jetbrains.youtrack.persistent.XdPersistentFile
import jetbrains.youtrack.persistent.XdPersistentImageFile

import org.apache.commons.io.IOUtils
import org.glassfish.jersey.media.multipart.FormDataContentDisposition
import org.glassfish.jersey.media.multipart.FormDataParam

@Produces("application/json")
open class LogoUploader {

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    fun uploadNewLogo(@FormDataParam("file") fileInputStream: InputStream,
                      @FormDataParam("file") contentDispositionHeader: FormDataContentDisposition)
            : UrlHolder {
        // The check runs before anything is stored, so a forbidden upload leaves no files behind.
        if (CharismaLicenseChecker.checkFlag(LicenseFlag.CHANGE_LOGO_FORBIDDEN)) {
            throw ForbiddenException("Changing logo is forbidden due to license restrictions.")
        }
        val file = XdPersistentFile.new {
            content = fileInputStream
            name = contentDispositionHeader.fileName
        }

        //creates 250*80 thumbnail
        val original = file.content as ByteArraySizedInputStream
        val cropped = getImageThumbnailSafe(250, 80, true, FileMeta(file.entity), { original.copy() })
        val baos = ByteArrayOutputStream()
        // The thumbnail is fully buffered in memory before the temporary file it was made from is
        // deleted.
        IOUtils.copy(cropped, baos)
        file.delete()

        xdApplicationMetaData.logo = XdPersistentImageFile.new {
            content = ByteArrayInputStream(baos.toByteArray())
            name = contentDispositionHeader.fileName
            // The MIME type comes from the uploaded file name, not from the thumbnail's bytes.
            mimeType = getMimeType(contentDispositionHeader)
        }

        return UrlHolder(appearanceSettings.logoUrl)
    }

    /**
     * MimeUtil yields candidate types for the file name, and the most specific one is returned as
     * a string.
     */
    private fun getMimeType(contentDispositionHeader: FormDataContentDisposition) =
            MimeUtil.getMostSpecificMimeType(MimeUtil.getMimeTypes(
                    contentDispositionHeader.fileName)).toString()
}
