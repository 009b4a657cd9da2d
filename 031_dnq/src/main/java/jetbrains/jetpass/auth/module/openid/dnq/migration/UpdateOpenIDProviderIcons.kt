/*
 * Gives stored OpenID auth modules the login button image of the predefined provider whose URL
 * they match, loading that image from the classpath resource the provider names.
 */
package jetbrains.jetpass.auth.module.openid.dnq.migration

import jetbrains.jetpass.auth.module.openid.dnq.plugin.OpenIDAuthModuleProvider
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlinx.dnq.query.asSequence

import org.apache.commons.io.FilenameUtils

class UpdateOpenIDProviderIcons : PluggedMigrationImpl() {
    override fun apply() {
        for (authModule in XdOpenIDAuthModule.all().asSequence().toList()) {
            // Takes the first predefined provider that has a non-empty button path and matches the
            // module URL; a module with no match keeps its current button.
            val matchingProvider = (OpenIDAuthModuleProvider.predefinedOpenIDProviders.find { (it.loginButton.isNullOrEmpty()).not() && it.matchesAuthModuleUrl(authModule.url) })
            if (matchingProvider != null) {
                val input = javaClass.classLoader.getResourceAsStream(matchingProvider.loginButton)
                authModule.buttonFile = XdFile.new {
                    content = input
                    // Keeps only the last path segment, e.g. "icons/google.png" becomes
                    // "google.png".
                    name = FilenameUtils.getName(matchingProvider.loginButton)
                }
            }
        }
    }
}
