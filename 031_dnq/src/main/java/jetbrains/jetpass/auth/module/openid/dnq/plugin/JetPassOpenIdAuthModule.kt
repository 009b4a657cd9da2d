/*
 * Exposes a stored OpenID auth module's settings through the OpenIDAuthModule client interface:
 * attribute schema names, URL pattern, icon URL and the email-verified flag. Each getter reads one
 * property of the wrapped xd entity inside legacyTransactional, so a caller needs no transaction
 * of its own. None of them write.
 */
package jetbrains.jetpass.auth.module.openid.dnq.plugin

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassOpenIdAuthModule(xdModule: XdOpenIDAuthModule, container: JetPassDAOContainer) : JetPassExternalAuthModule<XdOpenIDAuthModule>(xdModule, container), OpenIDAuthModule {
    override fun getEmailSchema(): String? =
            legacyTransactional { xd.emailSchema }

    override fun getFirstNameSchema(): String? =
            legacyTransactional { xd.firstNameSchema }

    override fun getLastNameSchema(): String? =
            legacyTransactional { xd.lastNameSchema }

    override fun getFullNameSchema(): String? =
            legacyTransactional { xd.fullNameSchema }

    override fun getAvatarSchema(): String? =
            legacyTransactional { xd.avatarSchema }

    override fun getUrlPattern(): String? =
            legacyTransactional { xd.urlPattern }

    /**
     * The interface's icon URL is backed by the entity's iconURI property.
     */
    override fun getIconUrl(): String? =
            legacyTransactional { xd.iconURI }

    override fun isEmailVerified(): Boolean =
            legacyTransactional { xd.isEmailVerified }
}
