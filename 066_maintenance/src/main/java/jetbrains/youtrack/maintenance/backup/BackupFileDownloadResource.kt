package jetbrains.youtrack.maintenance.backup

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context

import jetbrains.charisma.maintenance.AsyncEncryptedBackup
import jetbrains.charisma.maintenance.backupFolder
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.core.security.Permission

/**
 * The download of a listed backup file (the link of BackupFile). The backups of an encrypted store hold its log
 * encrypted: they are sent through asyncEncryptedBackup with the store's cipher key and initial vector.
 */
@Path("backupFile/{name}")
class BackupFileDownloadResource : Resource<Entity> {
    @GET
    fun download(@PathParam("name") name: String, @Context request: HttpServletRequest, @Context response: HttpServletResponse) {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
        val file = backupFolder.listBackupFiles().firstOrNull { it.name == name } ?: throw NotFoundException()
        response.contentType = "application/octet-stream"
        response.setHeader("Content-Disposition", "attachment; filename=\"${file.name}\"")
        val environment = persistentDataEnvironment
        if (environment.cipherProvider != null) {
            val asyncEncryptedBackup = ServiceLocator.getBean("asyncEncryptedBackup") as AsyncEncryptedBackup
            asyncEncryptedBackup.writeBackup(request, response, environment.cipherKey, environment.cipherBasicIV, file)
        } else {
            file.inputStream().use { it.copyTo(response.outputStream) }
        }
    }
}
