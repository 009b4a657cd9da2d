/*
 * Maps GitHub authentication module settings between their API form and the stored
 * XdGithubAuthModule entity, and links GitHub accounts to users, by overriding
 * ExternalAuthModuleProvider hooks. updateEntity runs the base update and then copies scope,
 * client id and secret. User details are looked up by login within one module and created from the
 * GitHub details, which also give a new user's visible name and login.
 */
package jetbrains.jetpass.auth.module.github.dnq.plugin

import jetbrains.jetpass.auth.module.github.dnq.dao.JetPassGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubUserDetails
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.isDefined

import org.springframework.stereotype.Component

@Component
class GithubAuthModuleProvider : ExternalAuthModuleProvider<GithubAuthModule, XdGithubAuthModule, GithubUserDetails>() {

    override val apiType: Class<GithubAuthModule> = GithubAuthModule::class.java
    override val entityType: XdGithubAuthModule.Companion = XdGithubAuthModule

    override fun createEntity(item: GithubAuthModule) = XdGithubAuthModule.new(item.name)

    override fun wrapEntity(xd: XdGithubAuthModule) = JetPassGithubAuthModule(xd, container)

    override fun updateEntity(xd: XdGithubAuthModule, item: GithubAuthModule) {
        // The base update runs first, so the GitHub-specific fields below are applied after the
        // shared ones.
        super.updateEntity(xd, item)

        // Each field is written only when given and not already set to the same value
        item.scope?.let { scope ->
            if (!xd.isDefined(XdGithubAuthModule::scope) || scope != xd.scope) {
                xd.scope = scope
            }
        }
        item.clientId?.let { clientId ->
            if (!xd.isDefined(XdGithubAuthModule::clientId) || clientId != xd.clientId) {
                // A null clientId leaves the stored value as it is, while an empty string clears
                // it: "" becomes null.
                xd.clientId = clientId.ifEmpty { null }
            }
        }
        item.clientSecret?.let { clientSecret ->
            if (!xd.isDefined(XdGithubAuthModule::clientSecret) || clientSecret != xd.clientSecret) {
                // Same rule as clientId: null keeps the stored secret, and "" stores null.
                xd.clientSecret = clientSecret.ifEmpty { null }
            }
        }
    }

    /** A GitHub account is known by its login, among the details of the module. */
    override fun findUserDetails(xd: XdGithubAuthModule, detail: GithubUserDetails) =
            XdGithubUserDetails.all().asSequence().firstOrNull { it.authModule == xd && it.login == detail.login }

    override fun createUserDetails(xd: XdGithubAuthModule, detail: GithubUserDetails) =
            XdGithubUserDetails.new(detail.login, detail.email, detail.fullName, detail.avatar, xd)

    override fun setupNewUser(user: XdUser, detail: GithubUserDetails) {
        // A null or empty full name falls back to the login, so fullName "" with login "octo"
        // gives "octo".
        val name = detail.fullName.takeIf { !it.isNullOrEmpty() } ?: detail.login
        // When both full name and login are null, visibleName is left unchanged.
        name?.let { user.visibleName = it }
    }

    /**
     * The GitHub login is used as is and may be null.
     */
    override fun getNewUserLogin(detail: GithubUserDetails): String? = detail.login
}
