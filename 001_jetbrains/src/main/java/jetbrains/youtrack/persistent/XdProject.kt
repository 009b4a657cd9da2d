/*
 * Wraps a stored project entity as a typed persistent object: simple fields are delegated
 * properties, while lookup, deletion, issue numbering and access checks go to ProjectImpl or the
 * legacy helper mpsType. Setting an icon from a data URI writes a temporary file, builds a
 * thumbnail from it, stores the result as a new image file and then deletes the temporary file.
 */
package jetbrains.youtrack.persistent

import com.intellij.hub.core.data.uri.DataURI

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import jetbrains.charisma.persistence.attachments.getImageThumbnailSafe
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.util.ByteArraySizedInputStream
import jetbrains.teamsys.dnq.runtime.files.FileMeta
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.security.Operation

import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

import org.apache.commons.io.IOUtils

class XdProject(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdLegacyEntityType<ProjectImpl, XdProject>() {


        @ApiMethod(ApiScope.WORKFLOW)
        @ApiDoc("Finds a project by ID.")
        @ApiDocReturns("The project, or null when there are no projects with the specified ID.")
        fun findByKey(@ApiDoc("The ID of the project to search for.") key: String): XdProject? {
            // ProjectImpl.findProject yields null when no project has this key, and the safe call
            // passes that null through; otherwise toXd wraps the entity.
            return ProjectImpl.findProject(key)?.toXd()
        }

        @ApiMethod(ApiScope.PLUGIN)
        fun findByExternalId(externalId: String): XdProject? {
            return ProjectImpl.findByImportedId(externalId)?.toXd()
        }
    }

    val displayName: String
        get() = "$name ($shortName)"

    fun deleteProject() {
        ProjectImpl.deleteProject(this.entity)
    }

    /**
     * unique = true means no two projects may hold the same shortName.
     */
    var shortName: String by xdRequiredStringProp(unique = true)
    var description: String? by xdStringProp()
    var archived: Boolean by xdBooleanProp()
    var leader: XdUser by xdLink1(XdUser)
    var fieldsSorted: Boolean by xdBooleanProp()

    /**
     * The counter is read and written through mpsType on the entity rather than through a
     * delegated property.
     */
    var nextIssueNumber: Long
        get() = mpsType.getNextIssueNumber(entity)
        set(number) {
            mpsType.setNextIssueNumber(number, entity)
        }

    val issues by xdChildren0_N(XdIssue::project)
    @ApiMethod(ApiScope.PLUGIN)
    fun nextIssueNumber() = mpsType.nextIssueNumber(entity)

    /**
     * When no user is given, the logged-in user is checked.
     */
    fun isAccessible(operation: Operation, user: XdUser = loggedInUser.toXd()) = mpsType.isAccessible(operation, user.entity, entity)

    var fromEmail: String? by xdStringProp()
    var fromPersonal: String? by xdStringProp()
    var jiraId: String? by xdStringProp()

    var needsToContinueImport: Boolean by xdBooleanProp()

    /**
     * CASCADE removes the icon file with the project; CLEAR empties this link when the file is
     * deleted.
     */
    var icon: XdPersistentFile? by xdLink0_1(XdPersistentFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    fun setIcon(dataUri: DataURI) {
        // This temporary file exists so the thumbnail helper gets a FileMeta; it is deleted at the
        // end.
        val uploadedFile = XdPersistentFile.new {
            content = ByteArrayInputStream(dataUri.content)
            name = "project.icon"
        }
        // The lambda calls copy() on this in-memory stream so each read gets its own stream; the
        // cast relies on content being a ByteArraySizedInputStream.
        val inMemoryContentPrototype = uploadedFile.content as ByteArraySizedInputStream
        // Falls back to the original image when no thumbnail could be produced
        val iconStream = getImageThumbnailSafe(128, 128, true, FileMeta(uploadedFile.entity), { inMemoryContentPrototype.copy() })
                ?.let { stream ->
                    val baos = ByteArrayOutputStream()
                    // The thumbnail is fully buffered into a byte array so the stream stored below
                    // does not depend on the helper's stream.
                    IOUtils.copy(stream, baos)
                    ByteArrayInputStream(baos.toByteArray())
                }
                ?: ByteArrayInputStream(dataUri.content)
        this.icon = XdPersistentImageFile.new {
            content = iconStream
            name = "project.icon"
            mimeType = dataUri.mimeType
        }
        uploadedFile.delete()
    }
}
