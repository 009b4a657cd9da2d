/*
 * Fills each OpenID auth module's URL pattern from the first predefined provider whose URL matcher
 * accepts the module's URL.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import jetbrains.jetpass.auth.module.openid.dnq.plugin.OpenIDAuthModuleProvider
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.asSequence

class MoveUrlPatternToAuthSettings : PluggedMigrationImpl() {

    override fun apply() {
        XdOpenIDAuthModule.all().asSequence().forEach { authSetting ->
            val openIdProvider = OpenIDAuthModuleProvider.predefinedOpenIDProviders.firstOrNull { it.matchesAuthModuleUrl(authSetting.url) }
            // Modules with no matching provider keep their current pattern.
            if (openIdProvider != null) {
                authSetting.urlPattern = openIdProvider.urlPattern
            }
        }
    }
}
