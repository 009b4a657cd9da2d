/*
 * Defines the stored GitHub OAuth2 module entity, which adds a required scope to the shared
 * external OAuth2 settings. Each read of its authentication handler builds a new one from the
 * module, a GitHub API client from a shared web-target cache, and the DAO container. These
 * services come from Spring beans held in file-level delegates. The companion names the entity
 * type, creates modules that point at the GitHub URL with the configured default scope, and
 * reports the id of a usable module.
 */
package jetbrains.jetpass.auth.module.github.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.github.dnq.persistence.GithubAPI
import jetbrains.jetpass.auth.module.github.dnq.persistence.GithubFederatedAuthenticationHandler
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdRequiredStringProp

/**
 * Persistent settings of the GitHub OAuth2 authentication module.
 */
class XdGithubAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {

    var scope: String by xdRequiredStringProp()

    override val type = "GitHub"
    override val authenticationHandler: GithubFederatedAuthenticationHandler
        get() = GithubFederatedAuthenticationHandler(this, GithubAPI(webTargetCache.getOrCreateClient(this)), daoContainer)

    override fun getRedirectUri(authUrl: AuthUrl): String =
            if (usesOldReturnUri) {
                authUrl.builder.path("/cas/github/landing").build().toASCIIString()
            } else {
                authUrl.getFederatedReturnURL(uuid)
            }

    override fun getIconUri(authUrl: AuthUrl): String =
            authUrl.builder.path("/cas/github/icon").build().toASCIIString()

    companion object : XdUUIDObjectNaturalEntityType<XdGithubAuthModule>("GithubAuthSetting") {
        val URL = "https://github.com"

        val activeID: String?
            get() = legacyTransactional {
                // Only the first stored module is checked. If it is disabled or lacks a client id
                // or secret, the result is null even when a later module would qualify.
                all().firstOrNull()?.takeIf {
                    !it.disabled && it.clientId != null && it.clientSecret != null
                }?.uuid
            }

        fun new(name: String? = null): XdGithubAuthModule = new { init(name, URL); scope = jetPass.auth.defaultGithubScope }
    }
}

private val jetPass: JetPassMainApp by SpringUtils.bean()

private val webTargetCache: WebTargetCache by SpringUtils.bean()

private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
