package jetbrains.youtrack.maintenance.backup

import jetbrains.charisma.TrackerWebApp
import jetbrains.charisma.maintenance.backupFolder
import jetbrains.exodus.database.transactional
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.Environments
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdDatabaseBackupConfig
import kotlinx.dnq.toXd
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Test
import java.io.File
import java.nio.file.Files

/**
 * Where the start's settings encrypt the store (exodus.cipherId, exodus.cipherKey, exodus.cipherBasicIV), the backup
 * on request holds the store encrypted: the backed-up store opens with the settings' cipher and shows its users, and
 * its files hold none of their logins in plain text.
 */
class EncryptedDatabaseBackupTest {
    companion object {
        private const val CIPHER = "jetbrains.exodus.crypto.streamciphers.ChaChaStreamCipherProvider"
        private const val KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"
        private const val IV = 314159262718281828L

        /** The start's encryption settings; set before the application starts. */
        private val settings = run {
            System.setProperty("exodus.cipherId", CIPHER)
            System.setProperty("exodus.cipherKey", KEY)
            System.setProperty("exodus.cipherBasicIV", IV.toString())
        }

        @ClassRule @JvmField
        val app = TrackerWebApp()
    }

    @Test
    fun backupOfTheEncryptedStoreIsEncrypted() {
        val backups = Files.createTempDirectory("backups").toFile()
        val store = DnqUtils.getTransientStore()
        store.transactional { (ServiceLocator.getBean("databaseBackupConfig") as Entity).toXd<XdDatabaseBackupConfig>().backupLocation = backups.path }
        val backup = ServiceLocator.getBean("asyncBackupBean") as AsyncBackupBean
        backup.asyncBackup()
        val end = System.currentTimeMillis() + 60_000
        while (backup.backupInProgress && System.currentTimeMillis() < end) {
            Thread.sleep(100)
        }
        val archive = store.transactional { backupFolder.listBackupFiles() }.single()

        val unpacked = Files.createTempDirectory("backup").toFile()
        TarArchiveInputStream(GzipCompressorInputStream(archive.inputStream())).use { tar ->
            generateSequence { tar.nextTarEntry }.filter { it.isFile }.forEach { entry ->
                File(unpacked, entry.name).apply { parentFile.mkdirs() }.outputStream().use { tar.copyTo(it) }
            }
        }
        val logs = unpacked.walk().filter { it.name.endsWith(".xd") }.toList()
        val storeDir = logs.map { it.parentFile }.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        for (log in logs) {
            assertFalse(log.path, String(log.readBytes(), Charsets.ISO_8859_1).contains("root"))
        }
        val environment = Environments.newInstance(storeDir, EnvironmentConfig().setCipherId(CIPHER).setCipherKey(KEY).setCipherBasicIV(IV))
        PersistentEntityStores.newInstance(environment, "teamsysstore").use { backedUp ->
            val logins = backedUp.computeInReadonlyTransaction { txn -> txn.getAll("User").map { it.getProperty("login") }.toSet() }
            assertEquals(setOf("root", "guest"), logins)
        }
        environment.close()
        unpacked.deleteRecursively()
        backups.deleteRecursively()
    }
}
