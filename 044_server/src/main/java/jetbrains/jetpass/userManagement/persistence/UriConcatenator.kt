package jetbrains.jetpass.userManagement.persistence

import java.net.URI

/** Joins URL parts with exactly one slash between them. */
object UriConcatenator {

    /**
     * [path] under [base]: "http://h/hub" + "auth" and "http://h/hub/" + "/auth" both give
     * "http://h/hub/auth". A [path] that is an absolute URI stands on its own.
     */
    fun concat(base: String, path: String): URI {
        val pathUri = URI.create(path)
        if (pathUri.isAbsolute) return pathUri
        if (path.isEmpty()) return URI.create(base)
        return URI.create(stripSlash(base) + "/" + path.trimStart('/'))
    }

    /** The text without its trailing slashes. */
    fun stripSlash(uri: String): String = uri.trimEnd('/')
}
