/*
 * A mutable bean of nullable settings for the login form, covering URLs, flags and authentication
 * modules, is presumably serialized to JSON.
 */
package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON

class LoginFormSettingsJSON {
    var serviceName: String? = null
    var iconUrl: String? = null
    var passwordLoginUrl: String? = null
    var registerUrl: String? = null
    var emailVerification: EmailVerificationJSON? = null
    var restoreUrl: String? = null
    var restoreCodeUrl: String? = null
    var inviteUrl: String? = null
    var guestLoginUrl: String? = null
    /**
     * Null means the setting is unset, which is distinct from false.
     */
    var loginOnly: Boolean? = null
    var frontEndUrl: String? = null
    var modules: List<AuthModuleJSON>? = null
    var certificateLoginUrl: String? = null
}
