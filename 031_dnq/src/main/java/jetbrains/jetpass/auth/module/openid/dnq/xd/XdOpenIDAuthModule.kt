package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.auth.module.openid.dnq.persistence.OpenIDFederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.openid.dnq.ui.login.OpenIdConsumer
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/**
 * Persistent settings of an OpenID 2.0 authentication module: the provider at [url] and the
 * attribute exchange schemas of the user's data.
 */
class XdOpenIDAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    var emailSchema: String? by xdStringProp(trimmed = true)
    var firstNameSchema: String? by xdStringProp(trimmed = true)
    var lastNameSchema: String? by xdStringProp(trimmed = true)
    var fullNameSchema: String? by xdStringProp(trimmed = true)
    var avatarSchema: String? by xdStringProp(trimmed = true)

    /** Identifiers the provider gives out match this pattern (the whole identifier). */
    var urlPattern: String? by xdStringProp()

    /** If set, the e-mail addresses the provider gives count as verified. */
    var isEmailVerified: Boolean by xdBooleanProp()

    /** The picture of the login button; deleting the module deletes it. */
    var buttonFile: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The button picture as a data URI, or null without one. */
    val iconURI: String? get() = buttonFile?.dataURI

    override val type: String get() = "OpenID"

    override val authenticationHandler: OpenIDFederatedAuthenticationHandler
        get() = OpenIDFederatedAuthenticationHandler(this, OpenIdConsumer.instance, daoContainer)

    override fun getAuthModuleDescriptor(authUrl: AuthUrl): ButtonAuthModuleJSON = ButtonAuthModuleJSON().apply {
        name = this@XdOpenIDAuthModule.name
        url = authUrl.getFederatedStartURL(uuid)
        icon = iconURI
    }

    companion object : XdUUIDObjectNaturalEntityType<XdOpenIDAuthModule>("OpenIDAuthSetting") {
        fun new(name: String?, url: String?): XdOpenIDAuthModule = new {
            init(name, url)
        }
    }
}

private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
