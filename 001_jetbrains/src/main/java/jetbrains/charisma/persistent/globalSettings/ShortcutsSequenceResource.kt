/*
 * Serves the list of shortcut sets as JSON, reading them from a property of the parent settings
 * and exposing each set by id. The built-in default set gets a read-only resource. Every other set
 * gets one that an application admin can delete, which also removes the supplied file and clears
 * the server's chosen shortcuts. Uploads are size-checked twice, buffered, validated and then
 * installed. Separate endpoints export the current set as a downloadable JSON file or return the
 * raw keystroke list.
 */
package jetbrains.charisma.persistent.globalSettings

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.charset.StandardCharsets

import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MediaType.APPLICATION_JSON
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.applicationMetaData
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.smartui.shortcuts.ShortcutsJSONImpl
import jetbrains.charisma.smartui.shortcuts.ShortcutsUtil
import jetbrains.charisma.smartui.shortcuts.SuppliedShortcuts
import jetbrains.charisma.ssl.keystore.keyContainer
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.components.impl.delegate.singleValueWithSubResources

import jetbrains.youtrack.core.security.Permission

import mu.KLogging

import org.apache.commons.io.IOUtils
import org.glassfish.jersey.media.multipart.FormDataContentDisposition
import org.glassfish.jersey.media.multipart.FormDataParam

import kotlin.reflect.KProperty1

@Produces(APPLICATION_JSON)
class ShortcutsSequenceResource(val parent: ShortcutSettings, val property: KProperty1<ShortcutSettings, Collection<ShortcutsDescriptor>>) : SequenceGetter<ShortcutsDescriptor> {
    @GET
    @Produces(APPLICATION_JSON)
    override fun get(@QueryParam("query") query: String?,
                     @QueryParam("\$skip") skip: Int?,
                     @QueryParam("\$top") top: Int?): List<Entity> {
        return super.get(query, skip, top)
    }

    @javax.ws.rs.Path("{id}")
    override fun getElementById(@PathParam("id") id: String): Any = super.getElementById(id)

    companion object : KLogging()


    /**
     * Reads the collection anew on every call, so paging and lookup by id see the parent's current
     * contents.
     */
    override fun getAll() = property.get(parent).asSequence()

    /**
     * The default set, matched by ShortcutsJSONImpl.DEFAULT_ID, can only be read; any other set
     * gets an anonymous resource that also supports DELETE.
     */
    override fun getElementResource(element: ShortcutsDescriptor): Any {
        return if (element.id == ShortcutsJSONImpl.DEFAULT_ID) {
            element.singleValueWithSubResources()
        } else {
            object : SingleValueWithSubResources<ShortcutsDescriptor>(element), EntityRemover<ShortcutsDescriptor> {
                @DELETE
                @Produces(APPLICATION_JSON)
                override fun delete(): Response {
                    return super.delete()
                }

                /**
                 * Only clearing is allowed. A non-null value throws, while null deletes the
                 * supplied shortcuts for this id and resets the application's serverShortcuts
                 * property to null.
                 */
                override fun doSet(value: ShortcutsDescriptor?): ShortcutsDescriptor? {
                    if (value != null) {
                        throw IllegalArgumentException()
                    } else {
                        SuppliedShortcuts.delete(element.id)
                        PrimitiveAssociationSemantics.set(applicationMetaData, "serverShortcuts", null)
                        return null;
                    }
                }

                /**
                 * Deleting requires the logged-in user to hold ADMIN_UPDATE_APP; assertAccess
                 * rejects the call otherwise.
                 */
                override fun assertDeleteAccess() {
                    assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
                }
            }
        }
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    fun submitNewShortcuts(@FormDataParam("file") fileInputStream: InputStream,
                           @FormDataParam("file") contentDispositionHeader: FormDataContentDisposition): Response {
        // The limit comes from application metadata, and if it is missing the !! throws before any
        // reading. This first check relies on the size declared in the form header.
        val maxSize = (applicationMetaData.getProperty("maxUploadFileSize") as Long?)!!
        if (maxSize < contentDispositionHeader.size) {
            throw BadRequestException("exceeded-max-file-upload-size")
        }

        val stream = ByteArrayOutputStream()
        // Copying at most maxSize + 1 bytes catches bodies larger than declared without buffering
        // all of them. With maxSize 1000, a 5000-byte body stops at 1001 copied bytes and is
        // rejected below.
        val copied = IOUtils.copyLarge(fileInputStream, stream, 0, maxSize + 1)
        stream.close()
        if (copied > maxSize) {
            throw BadRequestException("exceeded-max-file-upload-size")
        }

        // The body is kept as bytes because it is read twice, once to validate and once to
        // install, each time from a fresh stream. validate returns null for content it does not
        // accept.
        val shortcuts = ShortcutsUtil.validate(contentDispositionHeader.fileName, ByteArrayInputStream(stream.toByteArray()))
        if (shortcuts != null) {
            // An upload titled like the shipped defaults is renamed, so it is not listed under the
            // same title as the defaults.
            if (SuppliedShortcuts.defaults.getProperty("title") == shortcuts.title) {
                shortcuts.title = "Modified defaults"
            }
            val savedShortCuts = SuppliedShortcuts.manuallyInstall(ByteArrayInputStream(stream.toByteArray()),
                    contentDispositionHeader.fileName, shortcuts.title)
            logger.info { "Uploaded shortcuts: ${savedShortCuts.id} is new: ${EntityOperations.isNew(savedShortCuts)}" }
            fileInputStream.close()
            return Response.status(200).build()
        }
        throw BadRequestException("invalid-shortcuts")
    }

    @javax.ws.rs.Path("export")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun exportCurrentShortcuts(): Response {
        // The download is named after the set's title, so a set titled Default is offered as
        // Default.json.
        val shortcuts = ShortcutsUtil.exportCurrent()
        return Response.
                ok(asString(shortcuts), MediaType.APPLICATION_OCTET_STREAM).
                header("Content-Disposition", "attachment; filename=\"${shortcuts.title}" + ".json" + "\"").
                encoding(StandardCharsets.UTF_8.toString()).
                build()
    }

    @javax.ws.rs.Path("plain")
    @GET
    @Produces(APPLICATION_JSON)
    fun currentShortcuts(): Response {
        // Wrapping the keystrokes in Holder gives the JSON a single keymap field instead of a bare
        // array.
        return Response.ok(asString(Holder(keyContainer.keyStrokes.toList()))).build()
    }

    /**
     * A new mapper is built per call. NON_EMPTY drops null and empty values, and the output is
     * indented.
     */
    private fun asString(obj: Any): String {
        val mapper = ObjectMapper()
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        return mapper.writeValueAsString(obj)
    }

    private class Holder(val keymap: List<Any>)
}
