/*
 * Maps OpenID authentication modules between their API form and stored entities, for a base class
 * that drives creation, wrapping, update and user lookup. New modules are seeded from a predefined
 * provider when one accepts the server URL, and normalizeAuthModuleUrl uses the same list to show
 * that provider's canonical URL. updateEntity copies optional schema fields, a checked URL
 * pattern, the email-verified flag and a button icon taken from a data URI onto the entity.
 * Accounts are matched by module and verified identifier, and a new user's visible name and login
 * come from the reported full name.
 */
package jetbrains.jetpass.auth.module.openid.dnq.plugin

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.core.lang.getStrippedName
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.fromDataURI
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined
import org.springframework.stereotype.Component
import java.util.regex.PatternSyntaxException

@Component
class OpenIDAuthModuleProvider : ExternalAuthModuleProvider<OpenIDAuthModule, XdOpenIDAuthModule, OpenIDUserDetails>() {
    override val apiType: Class<OpenIDAuthModule> = OpenIDAuthModule::class.java
    override val entityType: XdOpenIDAuthModule.Companion = XdOpenIDAuthModule

    /**
     * The first predefined provider that accepts the server URL wins, so list order matters. With
     * no match, a plain module is built from the item's name and server URL.
     */
    override fun createEntity(item: OpenIDAuthModule) = predefinedOpenIDProviders
            .find { it.matchesAuthModuleUrl(item.serverUrl) }
            ?.create() ?: XdOpenIDAuthModule.new(item.name, item.serverUrl)

    override fun wrapEntity(xd: XdOpenIDAuthModule) = JetPassOpenIdAuthModule(xd, container)

    override fun updateEntity(xd: XdOpenIDAuthModule, item: OpenIDAuthModule) {
        super.updateEntity(xd, item)

        // For each schema field, null in the item leaves the entity untouched and an empty string
        // clears it to null. A write happens only when the property is undefined or differs.
        item.emailSchema?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::emailSchema) || it != xd.emailSchema) {
                xd.emailSchema = if (it.isEmpty()) null else it
            }
        }

        item.firstNameSchema?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::firstNameSchema) || it != xd.firstNameSchema) {
                xd.firstNameSchema = if (it.isEmpty()) null else it
            }
        }

        item.lastNameSchema?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::lastNameSchema) || it != xd.lastNameSchema) {
                xd.lastNameSchema = if (it.isEmpty()) null else it
            }
        }

        item.fullNameSchema?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::fullNameSchema) || it != xd.fullNameSchema) {
                xd.fullNameSchema = if (it.isEmpty()) null else it
            }
        }

        item.avatarSchema?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::avatarSchema) || it != xd.avatarSchema) {
                xd.avatarSchema = if (it.isEmpty()) null else it
            }
        }

        item.urlPattern?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::urlPattern) || it != xd.urlPattern) {
                // The pattern is compiled before the write, so an invalid regex aborts the update
                // with a DataWriteException and the stored pattern is not changed.
                assertUriPattern(it)
                xd.urlPattern = if (it.isEmpty()) null else it
            }
        }

        item.isEmailVerified?.let {
            if (!xd.isDefined(XdOpenIDAuthModule::isEmailVerified) || it != xd.isEmailVerified) {
                xd.isEmailVerified = it
            }
        }

        // A non-empty value is decoded from a data URI into a stored file, an empty one removes
        // the button file, and null leaves it alone.
        item.iconUrl?.let {
            val maxWidth = 128
            val maxHeight = 128
            if (it.isNotEmpty()) {
                // decode the data URI into a stored file
                val icon = fromDataURI(it)
                // If decoding yields null, the button stays as it was.
                if (icon != null) {
                    // SVG is kept as it is; other images are resized with 128 by 128 bounds.
                    if (icon.mimeType != "image/svg+xml") {
                        icon.resize(maxWidth, maxHeight)
                    }
                    val old = if (xd.isDefined(XdOpenIDAuthModule::buttonFile)) xd.buttonFile else null
                    // Comparing both files as data URIs detects an unchanged icon. The newly
                    // decoded duplicate is then deleted, so only the old file remains.
                    if (old != null && toDataURI(old) == toDataURI(icon)) { // no changes
                        icon.delete()
                    } else {
                        xd.buttonFile = icon
                    }
                }
            } else {
                xd.buttonFile = null
            }
        }
    }

    /** An OpenID account is known by the identifier its provider verified, among the details of the module. */
    override fun findUserDetails(xd: XdOpenIDAuthModule, detail: OpenIDUserDetails) =
            XdOpenIDUserDetails.all().asSequence().firstOrNull { it.authModule == xd && it.identifier == detail.identifier }

    /**
     * Stores the verified identifier that findUserDetails later matches on, together with the full
     * name.
     */
    override fun createUserDetails(xd: XdOpenIDAuthModule, detail: OpenIDUserDetails) =
            XdOpenIDUserDetails.new(detail.identifier, detail.fullName, xd)

    override fun setupNewUser(user: XdUser, detail: OpenIDUserDetails) {
        user.visibleName = detail.fullName
    }

    /**
     * The login and, in setupNewUser, the visible name both come from the full name the provider
     * reports.
     */
    override fun getNewUserLogin(detail: OpenIDUserDetails): String? {
        return LoginUtils.fix(detail.fullName)
    }

    /**
     * Returns the matching provider's canonical url, or the input unchanged, including null, when
     * none matches.
     */
    fun normalizeAuthModuleUrl(url: String?): String? {
        // for predefined openID providers, url is always shown according with module prototype
        return predefinedOpenIDProviders.find { it.matchesAuthModuleUrl(url) }?.url ?: url
    }

    companion object {
        @JvmStatic
        val predefinedOpenIDProviders = listOf(OpenIDProvider().apply {
                name = "Yahoo!"
                url = "https://me.yahoo.com"
                emailSchema = "http://axschema.org/contact/email"
                fullNameSchema = "http://axschema.org/namePerson"
                avatarSchema = "http://axschema.org/media/image/default"
                loginButton = "img/openid/yahoo_icon.png"
                urlPattern = "(https?://open\\.login\\.yahooapis\\.\\w{2,6}/openid/op/auth.*)|(https?://me\\.yahoo\\.com.*)"
                isEmailVerified = true
            }, OpenIDProvider().apply {
                name = "AOL"
                url = "http://openid.aol.com"
                emailSchema = "http://axschema.org/contact/verifiedemail"
                fullNameSchema = "http://axschema.org/namePerson/friendly"
                loginButton = "img/openid/aol_icon.png"
                urlPattern = "https?://.*\\.aol\\.com(/.*)?"
                isEmailVerified = true
            })
    }

    /**
     * Compiles the pattern only to check its syntax, and rethrows a PatternSyntaxException as a
     * DataWriteException that names the property through getStrippedName.
     */
    private fun assertUriPattern(pattern: String) {
        try {
            pattern.toRegex()
        } catch (ex: PatternSyntaxException) {
            throw DataWriteException("Failed to update ${OpenIDAuthModule::getUrlPattern.getStrippedName()}: ${ex.message}", ex)
        }
    }
}
