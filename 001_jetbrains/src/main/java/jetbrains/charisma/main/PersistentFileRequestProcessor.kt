/*
 * Serves stored files for request URIs whose first path element is "_persistent". processRequest
 * looks up the "file" event parameter inside a transaction on the transient store, and
 * getFileResponse wraps the stream from getImageInput in a deferred response action. getImageInput
 * picks either the raw "content" blob or a thumbnail, based on the w, h and c parameters. When the
 * action runs, it sends the whole file if there is no Range header, and otherwise streams only the
 * requested byte span with status 206.
 */
package jetbrains.charisma.main

import jetbrains.exodus.database.transactional
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import java.io.InputStream
import javax.servlet.http.HttpServletResponse
import jetbrains.charisma.persistence.attachments.imageSupport
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.cache.CacheControlUtil
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.mps.webr.runtime.url.RequestUri
import jetbrains.teamsys.dnq.runtime.files.FileMeta
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdPersistentFile
import kotlinx.dnq.toXd
import mu.KLogging
import org.apache.commons.io.IOUtils
import webr.framework.controller.BaseApplication
import webr.framework.controller.ControllerOperations
import webr.framework.controller.requestProcessor.RequestProcessor
import webr.framework.runtime.response.ResponseAction

class PersistentFileRequestProcessor : RequestProcessor {

    /**
     * Backing field for dependentRequestProcessors; being lateinit, reading it before the setter
     * runs throws.
     */
    lateinit var _dependentRequestProcessors: Map<RequestProcessor, String>

    override var dependentRequestProcessors: Map<RequestProcessor, String>
        get() = _dependentRequestProcessors
        set(precedingRequestProcessors) {
            this._dependentRequestProcessors = precedingRequestProcessors
        }

    override fun isApplicable(requestUri: RequestUri): Boolean {
        // The comparison ignores case, so "_PERSISTENT" also matches.
        return requestUri.getElement(0).equals("_persistent", true)
    }

    override fun processRequest(requestUri: RequestUri): ResponseAction {
        return DnqUtils.getTransientStore().transactional {
            // A null result, when the parameter is missing or the cast does not apply, takes the
            // not-found branch.
            val persistentFileEntity = DnqUtils.cast<Entity>(ControllerOperations.getEventParameter("file", Entity::class.java), "PersistentFile")
            if (persistentFileEntity != null) {
                getFileResponse(persistentFileEntity)
            } else {
                val res = "Persistent file wasn't found [${BaseApplication.getRequest().getParameter("file")}]"
                // Besides the 404 response, the message is kept in the session as an exception
                // under POSTPONED_EXCEPTION.
                BaseApplication.setSessionField("POSTPONED_EXCEPTION", RuntimeException(res))
                ResponseFactory.getInstance().getNotFoundResponse(res)
            }
        }
    }

    private fun getFileResponse(file: Entity): ResponseAction {
        val fileMeta = FileMeta(file)
        val factory = ResponseFactory.getInstance()
        val imageInput = getImageInput(file, fileMeta)
        if (null == imageInput) {
            return factory.getNotFoundResponse("File ${fileMeta.name} was not found")
        } else {
            // A missing "trusted" property counts as false; the flag is passed on to the send-file
            // response.
            val trusted = PrimitiveAssociationSemantics.get(file, "trusted", Boolean::class.java, null) as Boolean? ?: false
            return object : ResponseAction {
                override fun doAction(response: HttpServletResponse) {

                    // The header is read when the action runs, not when it is built.
                    val rangeHeader = BaseApplication.getRequest().getHeader("Range")
                    if (null == rangeHeader) {
                        // send whole file
                        response.setHeader("Accept-Ranges", "bytes")
                        factory.getSendFileResponse(
                            fileMeta.mimeType,
                            fileMeta.name,
                            imageInput,
                            true,
                            fileMeta.size,
                            trusted
                        ).doAction(response)
                    } else imageInput.use {
                        logger.debug("Range file request received: $rangeHeader")
                        // The "bytes=" prefix is removed by its length, without checking that it
                        // is there.
                        val rangeValue = rangeHeader.trim().substring("bytes=".length)
                        val fileLength = fileMeta.size
                        // Suffix form: "bytes=-500" on a 2000-byte file gives 1500 to 1999; a
                        // suffix longer than the file clamps start to 0.
                        val (start, end) = if (rangeValue.startsWith("-")) Math.max(0L, fileLength - rangeValue.substring("-".length).toLong()) to fileLength - 1
                        else rangeValue.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let { it[0].toLong() to (if (it.size > 1) it[1].toLong() else fileLength - 1) }
                        // An end past the file is clamped, so "bytes=100-9999" on 2000 bytes ends
                        // at 1999.
                        val rangeEnd = Math.min(end, fileLength - 1)
                        if (start <= rangeEnd) {
                            // For 100 to 199 on 2000 bytes this is 100, with Content-Range "bytes
                            // 100-199/2000".
                            val contentLength = rangeEnd - start + 1
                            response.status = HttpServletResponse.SC_PARTIAL_CONTENT
                            response.setHeader("Content-Length", "" + contentLength)
                            response.setHeader("Content-Range", "bytes $start-$rangeEnd/$fileLength")
                            response.setHeader("Content-Type", fileMeta.mimeType)
                            CacheControlUtil.setHeaders(response, true)
                            // Skips the first start bytes, then copies exactly contentLength
                            // bytes; the enclosing use closes the stream afterwards.
                            IOUtils.copyLarge(imageInput, response.outputStream, start, contentLength)
                        }
                    }
                }
            }
        }
    }

    private fun getImageInput(persistentFile: Entity, fileMeta: FileMeta): InputStream? {
        // A missing w or h becomes Int.MAX_VALUE, which means no bound on that side.
        val w = ControllerOperations.getEventParameter("w", Int::class.java) ?: Int.MAX_VALUE
        val h = ControllerOperations.getEventParameter("h", Int::class.java) ?: Int.MAX_VALUE
        val c = ControllerOperations.getEventParameter("c", Boolean::class.java) ?: true
        // Raw content is used when both sizes are absent or either is non-positive; w=200 with no
        // h still asks for a thumbnail, with h at Int.MAX_VALUE.
        if (w == Int.MAX_VALUE && h == Int.MAX_VALUE || w <= 0 || h <= 0) {
            return PrimitiveAssociationSemantics.getBlob(persistentFile, "content")
        } else {
            // IssueAttachment entities that imageSupport cannot resize are sent unscaled.
            if (persistentFile.type == "IssueAttachment" && !imageSupport.canResize(persistentFile)) {
                return PrimitiveAssociationSemantics.getBlob(persistentFile, "content")
            }
            return (persistentFile.toXd() as XdPersistentFile).getThumbnail(w, h, c, fileMeta)
        }
    }

    /**
     * Supplies the logger used for range requests.
     */
    companion object : KLogging()
}
