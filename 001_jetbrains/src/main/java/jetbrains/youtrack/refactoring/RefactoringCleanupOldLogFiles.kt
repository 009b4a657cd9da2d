/*
 * Deletes rotated log files and a fixed list of obsolete log files from the log folder, then marks
 * the refactoring applied. Rotated files are found by scanning the folder, the fixed names are
 * resolved against the same folder, and both lists are merged before deletion. Any throwable is
 * logged, and markApplied is then not reached.
 */
package jetbrains.youtrack.refactoring

import java.io.File
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import jetbrains.youtrack.logging.Log4j2Factory
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlin.collections.union
import mu.KLogging

public class RefactoringCleanupOldLogFiles() : XdRefactoring() {
    private val obsoleteFiles = arrayOf("notifications.log", "refactoring.log", "hub-remote.log")

    override fun apply(meta: XdApplicationMetaData) {
        try {
            var folder: String = Log4j2Factory.getLogFolder()
            val stream: DirectoryStream<Path> = Files.newDirectoryStream(Paths.get(folder))
            val oldLogFiles : MutableList<Path> = ArrayList()
            stream.use { for (path in it) {
                // The regex must match the whole path string, so ".../app.log.3" matches while
                // ".../app.log" does not.
                var matches: Boolean = path.toString().matches("(.*)log\\.(\\d+)".toRegex())
                if (matches) {
                    oldLogFiles.add(path)
                }
            } }
            var paths: MutableList<Path> = ArrayList(obsoleteFiles.size)
            for (file in obsoleteFiles) {
                paths.add(File(folder, file).toPath())
            }

            // The union drops duplicate paths, and a failed delete of a missing file only returns
            // false, which is ignored.
            for (p in oldLogFiles.union(paths)) {
                logger.info("Removing obsolete log file $p")
                p.toFile().delete()
            }

            markApplied()
        } catch (e : Throwable) {
            logger.error("Old log file cleanup failed", e)
        }
    }

    companion object : KLogging() {}
}
