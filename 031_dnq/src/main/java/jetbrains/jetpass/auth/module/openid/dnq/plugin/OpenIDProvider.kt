/*
 * Holds a predefined OpenID provider's settings and turns them into a new XdOpenIDAuthModule.
 * create() copies each schema field, and stores a classpath resource as the button file when
 * loginButton names one. The URL pattern is kept as a compiled case-insensitive regex, which
 * matchesAuthModuleUrl uses to test URLs.
 */
package jetbrains.jetpass.auth.module.openid.dnq.plugin

import java.io.IOException

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile

import kotlin.text.Regex
import kotlin.text.RegexOption

import mu.KLogging

import org.apache.commons.io.FilenameUtils

class OpenIDProvider {
    var name: String? = null
    var url: String? = null
    var emailSchema: String? = null
    var firstNameSchema: String? = null
    var lastNameSchema: String? = null
    var fullNameSchema: String? = null
    var avatarSchema: String? = null
    var loginButton: String? = null
    var isEmailVerified: Boolean = false

    private var urlRegex: Regex? = null

    var urlPattern: String?
        get() = urlRegex?.pattern
        set(value) {
            // Setting null clears the regex. An invalid pattern throws here, at assignment, rather
            // than at match time.
            urlRegex = value?.let { Regex(it, RegexOption.IGNORE_CASE) }
        }

    fun create(): XdOpenIDAuthModule {
        val module = XdOpenIDAuthModule.new(name, url)
        module.emailSchema = emailSchema
        module.firstNameSchema = firstNameSchema
        module.lastNameSchema = lastNameSchema
        module.fullNameSchema = fullNameSchema
        module.avatarSchema = avatarSchema
        module.urlPattern = urlPattern
        module.isEmailVerified = isEmailVerified
        val icon = loginButton
        if (icon != null) {
            // The resource is looked up through the module class's loader. If it is absent, the
            // module gets no button file.
            module.javaClass.classLoader.getResourceAsStream(icon)?.apply {
                try {
                    module.buttonFile = XdFile.new {
                        this.content = this@apply
                        // Only the last path segment is kept, so "icons/button.png" becomes
                        // "button.png".
                        this.name = FilenameUtils.getName(icon)
                    }
                } finally {
                    // The stream is closed even if creating the file fails. A failed close is only
                    // logged.
                    try {
                        this.close()
                    } catch (ex: IOException) {
                        logger.error(ex) { "Failed to close stream" }
                    }
                }
            }
        }
        return module
    }

    /**
     * Returns false when no pattern is set or url is null. The whole URL must match, not just a
     * substring.
     */
    fun matchesAuthModuleUrl(url: String?): Boolean = urlRegex?.let { regex -> url?.let { regex.matches(it) } } ?: false

    companion object : KLogging()
}
