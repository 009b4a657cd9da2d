package jetbrains.jetpass.userManagement.persistence.migration

import java.net.URI
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

/**
 * Deletes the Gravatar avatars made for users without an email: their URL names the Gravatar
 * picture of an empty email (no hash, or the MD5 hash of the empty string), which is Gravatar's
 * default picture and no picture of the user.
 */
@Component
class CleanGRAvatarsWithEmptyEmails : PluggedMigrationImpl() {
    override fun apply() {
        RefactoringUtil.doUnit(
                { XdURLAvatar.all().asSequence().filter { isGravatarOfEmptyEmail(it.url) }.toList() },
                { it.delete() },
                "Deleted %d Gravatar avatar(s) made of an empty email"
        )
    }

    private fun isGravatarOfEmptyEmail(url: String): Boolean {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return false
        }
        val host = uri.host?.toLowerCase() ?: return false
        if (host != GRAVATAR_HOST && !host.endsWith(".$GRAVATAR_HOST")) return false
        val path = uri.path ?: return false
        if (!path.startsWith(AVATAR_PATH)) return false
        val hash = path.removePrefix(AVATAR_PATH).substringBefore('/').substringBefore('.')
        return hash.isEmpty() || hash.equals(EMPTY_EMAIL_HASH, ignoreCase = true)
    }

    private companion object {
        const val GRAVATAR_HOST = "gravatar.com"
        const val AVATAR_PATH = "/avatar/"
        /** The MD5 hash of the empty string: the hash Gravatar is given for an empty email. */
        const val EMPTY_EMAIL_HASH = "d41d8cd98f00b204e9800998ecf8427e"
    }
}
