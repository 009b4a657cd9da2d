/*
 * Image node for video URLs, whose MIME type comes from the extension after any query string;
 * looksLikeVideo accepts only mapped extensions.
 */
package jetbrains.youtrack.markup.extensions

import org.commonmark.node.Image

class VideoNode(destination: String) : Image(destination, null) {
    private val mime: String = getMime(destination) ?: ""

    override fun toStringAttributes(): String {
        return "destination=$destination, mine=$mime"
    }

    companion object {
        private val mimeMap = mapOf(
            "mp4" to "video/mp4",
            "mov" to "video/mp4",
            "ogg" to "video/ogg",
            "webm" to "video/webm")

        fun looksLikeVideo(destination: String): Boolean {
            return getMime(destination) != null
        }

        /**
         * Lookup is case-sensitive: a.mov?x=1 gives video/mp4, but a.MOV gives null.
         */
        private fun getMime(url: String): String? = mimeMap[url.split("?").first().split(".").last()]
    }
}
