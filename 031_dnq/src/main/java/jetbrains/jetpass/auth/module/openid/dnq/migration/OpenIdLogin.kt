/*
 * Derives a login for OpenID user details from the full name, falling back to the email's user
 * name.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.PluggedLoginMigration

class OpenIdLogin : PluggedLoginMigration<XdOpenIDUserDetails>(XdOpenIDUserDetails) {

    override fun getLogin(details: XdOpenIDUserDetails)
            = details.fullName ?: details.email?.userName
}
