/*
 * Accepts multipart uploads that create attachments on a parent entity, and streams all of the
 * caller's accessible attachments back as one zip. postAttachment walks the parts in order. A part
 * whose field name was already seen and whose headers declare JSON is read as metadata. Any other
 * part is stored as a new attachment through newAttachment, and the metadata is merged into the
 * matching attachment before returning. The getFieldName override writes the current part's JSON
 * headers into a local that the loop reads, relying on the library calling it while advancing to
 * each part. Subclasses supply addAttachment, which links a new attachment to the parent, and
 * zipFileName.
 */
package jetbrains.charisma.persistent

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.InternalServerErrorException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.ProcessingException
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MediaType.MULTIPART_FORM_DATA
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput

import jetbrains.charisma.persistent.issue.IssueAttachment
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadParams
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.persistent.XdIssueAttachment

import kotlin.reflect.KMutableProperty1

import mu.KLoggable
import mu.KLogging

import org.apache.commons.fileupload.FileItemHeaders
import org.apache.commons.fileupload.FileItemIterator
import org.apache.commons.fileupload.FileItemStream
import org.apache.commons.fileupload.FileUploadBase
import org.apache.commons.fileupload.FileUploadException
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.apache.commons.fileupload.util.LimitedInputStream
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.glassfish.jersey.media.multipart.internal.LocalizationMessages
import org.glassfish.jersey.message.MessageBodyWorkers

abstract class AttachmentsResource<T : DatabaseEntity>(parent: T,
                                                       property: KMutableProperty1<T, Collection<IssueAttachment>>,
                                                       meta: MetaData<T, Collection<IssueAttachment>>)
    : XodusChildEntitySequenceResource<T, IssueAttachment>(parent, property, meta, IssueAttachment::class.java
), KLoggable by KLogging() {

    /**
     * Looked up from the service locator on every access rather than cached.
     */
    val params: FileUploadParams
            get() = ServiceLocator.getBean("fileUploadParams") as FileUploadParams

    internal val clazz: Class<IssueAttachment> = IssueAttachment::class.java
    internal val jsonMediaType = MediaType.APPLICATION_JSON_TYPE
    internal val annotations = arrayOf<Annotation>()

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    fun postAttachment(@Context request: HttpServletRequest,
                       @Context messageBodyWorkers: MessageBodyWorkers) : Collection<IssueAttachment> {
        // Access is checked before any of the request body is read.
        assertUpdateAccess()
        // Both maps are keyed by form field name, so a second file part under the same name
        // replaces the first.
        val attachmentsMap = HashMap<String, IssueAttachment>()
        val attachmentsMetaMap = HashMap<String, IssueAttachment>()

        params.doInitTempFolder()
        val factory = DiskFileItemFactory(params.thresholdSize, params.tempFolder)
        var jsonHeadersFound: FileItemHeaders? = null
        val upload = object : ServletFileUpload(factory) {
            // remembers the headers of the current part when it carries JSON metadata
            override fun getFieldName(headers: FileItemHeaders): String? {
                val result = super.getFieldName(headers)
                val contentType = headers.getHeader("Content-type")
                // Reset to null for every non-JSON part, so a stale value never carries over to
                // the next part.
                jsonHeadersFound = if (MediaType.APPLICATION_JSON.equals(contentType, ignoreCase = true)) headers else null
                return result
            }
        }
        upload.headerEncoding = StandardCharsets.UTF_8.toString()
        try {
            val itemIterator = upload.getItemIterator(request)
            itemIterator.forEach { stream ->
                val jsonHeaders = jsonHeadersFound
                val formKey = stream.fieldName
                // A JSON part counts as metadata only if a file part with the same field name came
                // earlier; for example, parts "f"(file) then "f"(JSON) merge, but a lone JSON part
                // "g" is stored as an attachment.
                if (attachmentsMap.containsKey(formKey) && jsonHeaders != null) {
                    attachmentsMetaMap[formKey] = getAttachmentMeta(jsonHeaders, messageBodyWorkers, stream)
                } else {
                    attachmentsMap[formKey] = upload.newAttachment(stream)
                }
            }
        }  catch (e: FileUploadBase.FileSizeLimitExceededException) {
            // Must precede the FileUploadException branch, since this exception is a subclass of
            // it.
            throw LocalizedBadRequestException("IssueAttachment.max_file_size_error", e.permittedSize)
        } catch (e: FileUploadException) {
            throw BadRequestException(e.message)
        } catch (e: FileUploadBase.FileUploadIOException) {
            logger.error(e) { "Error while uploading file" }
            throw InternalServerErrorException(e.message)
        }

        // The result follows HashMap iteration order, not upload order.
        return attachmentsMap.entries.map { (name, attachment) ->
            attachmentsMetaMap[name]?.let { metaAttachment ->
                attachment.updateFrom(metaAttachment as Entity)
            }
            attachment
        }
    }

    fun ServletFileUpload.newAttachment(stream: FileItemStream): IssueAttachment {
        // A generic octet-stream type is stored as no content type.
        val fileItem = fileItemFactory.createItem(stream.fieldName,
                if (stream.contentType == "application/octet-stream") null else stream.contentType,
                stream.isFormField, stream.name)
        GapContext.value.addFileItem(fileItem)
        try {
            // Caps each single file at maxFileUploadSize. The error is wrapped in an IOException
            // so it can leave copyTo.
            val limitedStream = object : LimitedInputStream(stream.openStream(), params.maxFileUploadSize) {
                override fun raiseError(pSizeMax: Long, pCount: Long) {
                    throw FileUploadBase.FileUploadIOException(FileUploadBase.SizeLimitExceededException(
                            "the request was rejected because its size ($pCount) exceeds the configured maximum ($pSizeMax)",
                            pCount, pSizeMax))
                }
            }
            limitedStream.use {
                fileItem.outputStream.use { out -> it.copyTo(out) }
            }
        } catch (e: FileUploadBase.FileUploadIOException) {
            // Unwraps to the SizeLimitExceededException, which postAttachment turns into a
            // BadRequestException.
            throw e.cause!!
        }catch(e: IOException) {
            // Other read or write failures become IOFileUploadException, also handled as a bad
            // request.
            throw FileUploadBase.IOFileUploadException("Processing of $MULTIPART_FORM_DATA request failed. ${e.message}", e)
        }
        // The cast holds because the items come from a DiskFileItemFactory. The name falls back to
        // the field name when the part has no file name.
        val attachment = XdIssueAttachment.new(fileItem as DiskFileItem) {
            withName(stream.name ?: stream.fieldName)
            addAttachment(entity)
        }
        return XodusDatabase.wrap(IssueAttachment::class.java, attachment.entity)
    }

    protected abstract fun addAttachment(attachment: jetbrains.exodus.entitystore.Entity)

    /**
     * @return zip package file name without extension.
     */
    protected abstract val zipFileName: String

    /**
     * Finds a JSON reader for IssueAttachment, copies the part's headers, and decodes the part
     * body into a detached IssueAttachment. It throws if no reader is registered.
     */
    fun getAttachmentMeta(jsonHeaders: FileItemHeaders,
                              messageBodyWorkers: MessageBodyWorkers,
                              stream: FileItemStream): IssueAttachment {
        val messageBodyReader = messageBodyWorkers.getMessageBodyReader(clazz, clazz, annotations, jsonMediaType)
        if (messageBodyReader != null) {
            try {
                val headersMultiMap = MultivaluedHashMap<String, String>()
                for (key in jsonHeaders.headerNames) {
                    // putSingle keeps only one value per header name.
                    headersMultiMap.putSingle(key, jsonHeaders.getHeader(key))
                }

                return messageBodyReader.readFrom(clazz, clazz, annotations, jsonMediaType,
                        headersMultiMap, stream.openStream())
            } catch (ioe: IOException) {
                throw ProcessingException(LocalizationMessages.ERROR_READING_ENTITY(String::class.java), ioe)
            }

        } else throw IllegalArgumentException(LocalizationMessages.NO_AVAILABLE_MBR(clazz, jsonMediaType))
    }

    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun downloadAllAttachmentsAsSingleZipFile(): Response {
        // Filtering happens when the request is handled, before any bytes are streamed.
        val accessibleAttachments = getAll().filter { it.canAccess() }
        val uniqueNames = HashSet<String>()
        // The lambda runs while the response is written, after this method has returned.
        val output = StreamingOutput { os ->
            try {
                val zip = ZipOutputStream(os.buffered())
                for (issAtt in accessibleAttachments) {
                    // Deduplication ignores case, so "a.txt" and "A.TXT" cannot become clashing
                    // zip entries.
                    val name = generateUniqueName(issAtt.name!!, uniqueNames)
                    val zipEntry = ZipEntry(name)
                    zip.putNextEntry(zipEntry)
                    val content = issAtt.entity.getBlob("content")
                    content.use { IOUtils.copyLarge(it, zip) }
                    zip.closeEntry()
                }
                // Closing finishes the archive. On any failure, the error is logged and rethrown,
                // and the finally block still closes the response stream.
                zip.close()
            } catch (t: Throwable) {
                logger.error(t) { "Failed to geneated all attachments.zip for entity ${(parent as DatabaseEntity).id}" }
                throw t
            } finally {
                os?.flush()
                os?.close()
            }
        }
        // The download name is zipFileName plus ".zip".
        return Response.ok().entity(output).apply { header("Content-Disposition", "attachment; filename=\"$zipFileName.zip\"") }.build()
    }

    /**
     * Returns baseName if its lowercase form is new; otherwise it appends "_" and the first free
     * index before the extension. Every chosen name is recorded in existingNames in lowercase.
     * Example: "Report.PDF" is kept, a later "report.pdf" becomes "report_0.pdf", and a third
     * becomes "report_1.pdf". "notes" repeated becomes "notes_0".
     */
    internal fun generateUniqueName(baseName: String, existingNames: MutableSet<String>): String {
        var result: String
        // Lowercasing uses the default locale, so what counts as a duplicate can depend on the
        // server's locale.
        val lowerCaseName = baseName.lowercase(Locale.getDefault())

        if (existingNames.add(lowerCaseName)) {
            return baseName
        } else {
            var idx = 0
            val baseNameWithoutExtension = FilenameUtils.getBaseName(baseName)
            var fileExtension = FilenameUtils.getExtension(baseName)
            // The dot is added only when an extension exists, so names without one get no trailing
            // dot.
            if (fileExtension.isNotEmpty()) {
                fileExtension = ".$fileExtension"
            }

            while (true) {
                result = "" + baseNameWithoutExtension + '_'.toString() + idx + fileExtension
                if (existingNames.add(result.lowercase(Locale.getDefault()))) {
                    break
                }
                idx++
            }

            // Rebuilds the same string as result from the final index.
            return "" + baseNameWithoutExtension + '_'.toString() + idx + fileExtension
        }
    }

    /**
     * Falls back to the JVM temp directory only when no folder is configured. This must run before
     * the DiskFileItemFactory is created.
     */
    internal fun FileUploadParams.doInitTempFolder() {
        if (tempFolder == null) {
            tempFolder = File(System.getProperty("java.io.tmpdir"))
            logger.debug{ "Uploaded files will be put to [${tempFolder.absolutePath}]" }
        }
    }

    /**
     * Exceptions from hasNext or next propagate to postAttachment's catch blocks.
     */
    internal inline fun FileItemIterator.forEach(operation: (FileItemStream) -> Unit) {
        while (hasNext()) {
            val stream = next()
            operation(stream)
        }
    }
}
