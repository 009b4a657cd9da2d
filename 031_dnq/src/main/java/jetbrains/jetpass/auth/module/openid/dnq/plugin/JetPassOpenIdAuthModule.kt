package jetbrains.jetpass.auth.module.openid.dnq.plugin

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

/**
 * Each getter reads the entity inside legacyTransactional and keeps no copy, so every access reads
 * the stored value again.
 */
class JetPassOpenIdAuthModule(xdModule: XdOpenIDAuthModule, container: JetPassDAOContainer) : JetPassExternalAuthModule<XdOpenIDAuthModule>(xdModule, container), OpenIDAuthModule {
    override val emailSchema: String?
        get() = legacyTransactional { xd.emailSchema }

    override val firstNameSchema: String?
        get() = legacyTransactional { xd.firstNameSchema }

    override val lastNameSchema: String?
        get() = legacyTransactional { xd.lastNameSchema }

    override val fullNameSchema: String?
        get() = legacyTransactional { xd.fullNameSchema }

    override val avatarSchema: String?
        get() = legacyTransactional { xd.avatarSchema }

    override val urlPattern: String?
        get() = legacyTransactional { xd.urlPattern }

    override val iconUrl: String?
        get() = legacyTransactional { xd.iconURI }

    override val isEmailVerified: Boolean
        get() = legacyTransactional { xd.isEmailVerified }
}
