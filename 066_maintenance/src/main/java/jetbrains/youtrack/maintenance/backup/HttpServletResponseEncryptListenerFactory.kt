/*
 * Streams a backup into an HTTP response as a gzip-compressed tar or a zip archive, fed through an
 * encrypting archive listener; callers must close the returned listener so the archive gets
 * finished.
 */
package jetbrains.youtrack.maintenance.backup

import java.util.zip.GZIPOutputStream
import javax.servlet.http.HttpServletResponse
import jetbrains.exodus.crypto.convert.ArchiveEncryptListenerFactory
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

object HttpServletResponseEncryptListenerFactory {

    fun newListener(response: HttpServletResponse, tar: Boolean): CloseableEncryptListener {
        val out = response.outputStream
        val archive: ArchiveOutputStream = if (tar) {
            TarArchiveOutputStream(GZIPOutputStream(out.buffered()))
        } else {
            ZipArchiveOutputStream(out.buffered()).apply {
                // 9 is the highest Deflater level, giving the smallest output at the cost of
                // speed.
                setLevel(9)
            }
        }
        return object : CloseableEncryptListener(ArchiveEncryptListenerFactory.newListener(archive)) {
            override fun close() = archive.close()
        }
    }

}
