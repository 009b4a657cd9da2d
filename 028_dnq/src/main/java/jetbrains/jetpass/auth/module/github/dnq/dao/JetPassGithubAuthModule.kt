package jetbrains.jetpass.auth.module.github.dnq.dao

import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalAuthModule
import jetbrains.jetpass.dnq.legacyTransactional

/**
 * The API view of a GitHub auth module entity; every read reads the entity in a transaction.
 */
class JetPassGithubAuthModule(xdModule: XdGithubAuthModule, container: JetPassDAOContainer) :
        JetPassExternalAuthModule<XdGithubAuthModule>(xdModule, container), GithubAuthModule {

    override fun getClientId(): String? = legacyTransactional { xd.clientId }

    override fun getClientSecret(): String? = legacyTransactional { xd.clientSecret }

    override fun getScope(): String = legacyTransactional { xd.scope }
}
