package jetbrains.jetpass.hub2hub.rest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.service.bean.JetPassServiceRule
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * The hub-to-hub import of the started service: the uploaded database of another service is
 * extracted and opened beside the service's own store, the conflicts are looked for, and the
 * import waits for them to be resolved; deleting it closes and deletes the extracted database.
 */
class ImportsResourceTest {
    @get:Rule
    val service = JetPassServiceRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var migrations: File

    @Before
    fun setMigrationsFolder() {
        migrations = tmp.newFolder("migrations")
        System.setProperty(XdHubMigration.MIGRATIONS_FOLDER_PROPERTY, migrations.path)
    }

    @After
    fun clearMigrationsFolder() {
        System.clearProperty(XdHubMigration.MIGRATIONS_FOLDER_PROPERTY)
    }

    @Test
    fun uploadedDatabaseIsAnalysed() {
        service.restoreAdmin("Adm1n-s3cret")
        val other = tmp.newFolder("other")
        PersistentEntityStores.newInstance(other).close()

        val created = send("POST", "imports?remoteUrl=http://other.localhost/&fields=id,status", tarGz(other))
        val id = created["id"] as String
        var phase: Map<*, *>
        val deadline = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(100)
            phase = send("GET", "imports/$id?fields=status,phase(name,message)")
        } while (phase["status"] == "running" && System.currentTimeMillis() < deadline)
        assertEquals("RESOLVE", (phase["phase"] as Map<*, *>)["name"])
        assertEquals("waiting", phase["status"])
        assertTrue(File(migrations, id).isDirectory)

        send("DELETE", "imports/$id")
        assertFalse(File(migrations, id).exists())
    }

    private fun send(method: String, path: String, body: ByteArray? = null): Map<*, *> {
        val connection = URL("http://localhost:${service.port}/api/rest/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:Adm1n-s3cret".toByteArray()))
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { it.write(body) }
        }
        assertEquals("$method $path", 200, connection.responseCode)
        val text = connection.inputStream.reader().readText()
        return if (text.isEmpty()) emptyMap<String, Any>() else ObjectMapper().readValue(text, Map::class.java)
    }

    private fun tarGz(folder: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
            folder.listFiles()!!.filter { it.isFile }.forEach { file ->
                tar.putArchiveEntry(TarArchiveEntry(file, file.name))
                file.inputStream().use { it.copyTo(tar) }
                tar.closeArchiveEntry()
            }
        }
        return bytes.toByteArray()
    }
}
