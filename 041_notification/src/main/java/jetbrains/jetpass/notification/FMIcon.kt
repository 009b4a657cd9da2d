package jetbrains.jetpass.notification

import java.io.InputStream
import java.util.UUID

/**
 * Logo or other inline image to be used in message in multipart email message.
 *
 * Normally these icons are used to configure images in the message using "img src=" tag and postfix "cid:${IMAGE:inputStream.id}"
 */
abstract class FMIcon @JvmOverloads constructor(val contentType: String, val id: String = UUID.randomUUID().toString()) {
    /**
     * The icon content to be encoded in email message.
     */
    abstract val inputStream: InputStream
}
