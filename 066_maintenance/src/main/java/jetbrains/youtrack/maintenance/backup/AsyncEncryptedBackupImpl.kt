/*
 * Streams an encrypted archive of a backup file straight into an HTTP response. The request is
 * switched to async mode and the file is wrapped as an archive backupable. A ScytaleEngine then
 * encrypts it with the given key and basic IV, writing through a listener bound to the response.
 * The use block closes that listener once encryption finishes or fails.
 */
package jetbrains.youtrack.maintenance.backup

import java.io.File

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.maintenance.AsyncEncryptedBackup
import jetbrains.exodus.crypto.convert.ArchiveBackupableFactory
import jetbrains.exodus.crypto.convert.ScytaleEngine
import jetbrains.exodus.crypto.convert.encryptBackupable
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.config.persistentDataEnvironment

import org.springframework.stereotype.Service

@Service("asyncEncryptedBackup")
class AsyncEncryptedBackupImpl : AsyncEncryptedBackup {

    override fun writeBackup(request: HttpServletRequest, response: HttpServletResponse, key: ByteArray, basicIV: Long, file: File) {
        val persistentEnvironment = persistentDataEnvironment
        val cipherProvider = persistentEnvironment.cipherProvider
        // Encryption depends on the persistent environment's cipher provider; without one, the
        // call throws before the request is touched.
        if (cipherProvider != null) {
            request.startAsync()
            val backupable = ArchiveBackupableFactory.newBackupable(file, true)
            HttpServletResponseEncryptListenerFactory.newListener(response, true).use { listener ->
                ScytaleEngine(listener, cipherProvider, key, basicIV).encryptBackupable(backupable)
            }
        } else {
            throw LogicException("No cipher provider found")
        }
    }
}
