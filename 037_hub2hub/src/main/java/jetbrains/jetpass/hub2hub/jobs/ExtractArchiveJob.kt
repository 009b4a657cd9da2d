/*
 * Unpacks a gzip-compressed tar archive, entry by entry, into the migration's database folder and
 * then tells the state machine that extraction is done. A cancellation check runs before each
 * entry. The archive file is deleted whether extraction succeeds, fails or is cancelled.
 */
package jetbrains.jetpass.hub2hub.jobs

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.HubMigrationSM
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Extracts the uploaded database archive (a .tar.gz) at [archive] into the migration's database
 * folder, then deletes the archive.
 */
class ExtractArchiveJob(migration: XdHubMigration, private val archive: Path) : Job(getId(migration), migration) {
    /**
     * Computed when the job is made, like migrationId, so perform needs no transaction to find the
     * folder.
     */
    private val folder: File = migration.databaseFolder

    override fun perform() {
        try {
            if (!folder.isDirectory && !folder.mkdirs()) {
                throw IOException("Can't create the folder $folder")
            }
            val root = folder.canonicalFile
            TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
                while (true) {
                    checkFinished()
                    val entry = tar.nextTarEntry ?: break
                    // Each entry name is resolved to a canonical path, which must be the folder
                    // itself or lie beneath it; a name such as "../x" ends the job with an
                    // IOException. Appending the separator keeps a sibling folder such as "db2"
                    // from passing as lying inside "db".
                    val target = File(root, entry.name).canonicalFile
                    if (target != root && !target.path.startsWith(root.path + File.separator)) {
                        throw IOException("The archive entry ${entry.name} lies outside of the database folder")
                    }
                    if (entry.isDirectory) {
                        if (!target.isDirectory && !target.mkdirs()) throw IOException("Can't create the folder $target")
                    } else {
                        // A file entry may come without an entry for its folder, so the folder is
                        // created on demand.
                        target.parentFile?.let { if (!it.isDirectory && !it.mkdirs()) throw IOException("Can't create the folder $it") }
                        target.outputStream().use { tar.copyTo(it) }
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike.
            Files.deleteIfExists(archive)
        }
    }

    override fun HubMigrationSM.done() = extracted()

    companion object {
        fun getId(migration: XdHubMigration) = "hub2hub-extract-${migration.uuid}"
    }
}
