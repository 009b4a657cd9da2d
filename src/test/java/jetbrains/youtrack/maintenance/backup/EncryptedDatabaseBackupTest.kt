package jetbrains.youtrack.maintenance.backup

import jetbrains.charisma.TrackerWebApp
import jetbrains.exodus.ConfigurationStrategy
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.lang.reflect.Proxy
import java.nio.file.Files
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Where the start's settings encrypt the store (exodus.cipherId, exodus.cipherKey, exodus.cipherBasicIV), the backup
 * on request holds the store encrypted: the backed-up store opens with the settings' cipher and shows its users, and
 * its files hold none of their logins in plain text. The backups list names it, and its download (the list's link,
 * sent through asyncEncryptedBackup with the store's cipher) is the store in plain form.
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
    fun backupOfTheEncryptedStoreIsEncryptedListedAndDownloadedPlain() {
        val backups = Files.createTempDirectory("backups").toFile()
        val store = DnqUtils.getTransientStore()
        store.transactional { (ServiceLocator.getBean("databaseBackupConfig") as Entity).toXd<XdDatabaseBackupConfig>().backupLocation = backups.path }
        val backup = ServiceLocator.getBean("asyncBackupBean") as AsyncBackupBean
        backup.asyncBackup()
        val end = System.currentTimeMillis() + 60_000
        while (backup.backupInProgress && System.currentTimeMillis() < end) {
            Thread.sleep(100)
        }
        val listed = app.inStore { BackupFilesResource().getAll().toList() }.single()
        val archive = File(backups, listed.name)

        val storeDir = unpackStore(archive.inputStream())
        for (log in storeDir.listFiles()!!.filter { it.name.endsWith(".xd") }) {
            assertFalse(log.path, String(log.readBytes(), Charsets.ISO_8859_1).contains("root"))
        }
        assertEquals(setOf("root", "guest"), logins(storeDir, EnvironmentConfig().setCipherId(CIPHER).setCipherKey(KEY).setCipherBasicIV(IV)))

        val download = ByteArrayOutputStream()
        app.inStore { BackupFileDownloadResource().download(listed.name, proxy(HttpServletRequest::class.java) { null }, response(download)) }
        // opened without a cipher (the JVM's exodus.* settings ignored)
        assertEquals(setOf("root", "guest"), logins(unpackStore(download.toByteArray().inputStream()), EnvironmentConfig(ConfigurationStrategy.IGNORE)))
        backups.deleteRecursively()
    }

    /** The folder of the archive's store (the folder holding most of its log files). */
    private fun unpackStore(archive: InputStream): File {
        val unpacked = Files.createTempDirectory("backup").toFile()
        TarArchiveInputStream(GzipCompressorInputStream(archive)).use { tar ->
            generateSequence { tar.nextTarEntry }.filter { it.isFile }.forEach { entry ->
                File(unpacked, entry.name).apply { parentFile.mkdirs() }.outputStream().use { tar.copyTo(it) }
            }
        }
        val logs = unpacked.walk().filter { it.name.endsWith(".xd") }.toList()
        return logs.map { it.parentFile }.groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
    }

    private fun logins(storeDir: File, config: EnvironmentConfig): Set<String?> {
        val environment = Environments.newInstance(storeDir, config)
        try {
            return PersistentEntityStores.newInstance(environment, "teamsysstore").use { backedUp ->
                backedUp.computeInReadonlyTransaction { txn -> txn.getAll("User").map { it.getProperty("login") as String? }.toSet() }
            }
        } finally {
            environment.close()
        }
    }

    private fun response(body: ByteArrayOutputStream): HttpServletResponse {
        val out = object : ServletOutputStream() {
            override fun write(b: Int) = body.write(b)
            override fun isReady() = true
            override fun setWriteListener(listener: WriteListener) = Unit
        }
        return proxy(HttpServletResponse::class.java) { method -> if (method == "getOutputStream") out else null }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) } as T
}
