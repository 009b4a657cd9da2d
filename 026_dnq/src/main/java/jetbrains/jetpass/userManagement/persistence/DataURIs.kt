package jetbrains.jetpass.userManagement.persistence

import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URLDecoder
import java.util.Base64

private const val DATA_SCHEME = "data:"

/**
 * Decodes a data URI (data:[<MIME type>][;base64],<data>) into a new stored file; null if the text
 * is not a data URI or its content cannot be decoded.
 */
fun fromDataURI(dataURI: String): XdFile? {
    val text = dataURI.trim()
    if (!text.regionMatches(0, DATA_SCHEME, 0, DATA_SCHEME.length, ignoreCase = true)) return null
    val comma = text.indexOf(',')
    if (comma < 0) return null
    val header = text.substring(DATA_SCHEME.length, comma).split(';')
    val base64 = header.drop(1).any { it.equals("base64", ignoreCase = true) }
    val data = text.substring(comma + 1)
    val bytes = try {
        if (base64) Base64.getMimeDecoder().decode(data) else URLDecoder.decode(data, "UTF-8").toByteArray(Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        return null
    }
    val mimeType = header[0].trim().ifEmpty { "text/plain" }
    return XdFile.new {
        this.mimeType = mimeType
        this.content = ByteArrayInputStream(bytes)
    }
}

/** The receiver-first form of [fromDataURI]. */
@JvmName("fileFromDataURI")
fun String.fromDataURI(): XdFile? = fromDataURI(this)

/** The file as a data URI. */
fun toDataURI(file: XdFile): String = file.dataURI

/** The receiver-first form of [toDataURI]. */
@JvmName("fileToDataURI")
fun XdFile.toDataURI(): String = dataURI

/**
 * The content of the stream, read to its end and closed, as a base64 data URI of the MIME type;
 * null if there is no stream (a resource that is not found).
 */
fun toDataURI(content: InputStream?, mimeType: String): String? =
        content?.use { "data:$mimeType;base64," + Base64.getEncoder().encodeToString(it.readBytes()) }
