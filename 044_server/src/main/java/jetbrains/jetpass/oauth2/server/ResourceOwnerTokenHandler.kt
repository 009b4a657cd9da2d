package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthTokenValidationException
import com.intellij.hub.auth.OAuthValidationException
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.RefreshToken
import com.intellij.hub.auth.request.AuthRequestParameter.AccessType.OFFLINE
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.logError
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.server.RequestType.TOKEN
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import javax.servlet.http.HttpServletRequest

/**
 * OAuth2 protocol supports issuing an access token to the client for the first-party application (such as a native application).
 * In this scenario, the client prompts the first-party user for the user name and password and then uses them
 * directly when sending a request to the server to obtain an access token.
 */
class ResourceOwnerTokenHandler : TokenHandler() {

    val daoContainer: JetPassDAOContainer by SpringUtils.bean(null, false)
    val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean(null, false)

    @Throws(OAuthValidationException::class)
    override fun issue(request: HttpServletRequest): AccessToken {
        // The client is authenticated before the user, so a bad client fails before any
        // credentials are checked.
        val client = request.authenticateClientFromHeader()
        val user = authenticateUser(request)
        val scope = request.getScope(TOKEN, user, true)
        val token = tokenIssuer.issue(client, user, scope)
        val accessType = request.accessType
        // Only the OFFLINE access type persists a refresh token and wraps the access token with
        // it. Any other value, including none, returns the bare access token.
        return when (accessType) {
            OFFLINE -> RefreshToken(token, XdRefreshToken.emit(user, client, scope))
            else -> token
        }
    }

    private fun authenticateUser(request: HttpServletRequest) : XdBaseUser {
        val login = request.getRequiredParameter("username", TOKEN)
        val password = request.getRequiredParameter("password", TOKEN)
        // Unlike username and password, client_id is optional here and may be null.
        val clientId = request.getParameter("client_id")
        val user = try {
            DnqUtils.getCurrentTransientSession()?.flush()
            val user = daoContainer.authModuleDAO.loginUser(login, password, clientId, false)
            XdBaseUser.resolve(user.id)
        }
        catch (ex: DataAccessException) {
            // A failed login is logged and turned into null, so it ends as invalidCredentials
            // below instead of surfacing the DAO error.
            logError(logger, ex) { "Resource owner failed login" }
            null
        }

        user?.let {
            // Admins skip this check. A user with no profile or no email entity also passes,
            // because only an existing unverified email is rejected.
            if (XdPublicSettings.instance.emailVerificationRequired && !it.isAdmin) { // Admin don't have to wait email verification
                val emailEntity = it.profile?.email
                if (emailEntity != null && !emailEntity.verified) {
                    throw OAuthTokenValidationException.userEmailIsNotVerified()
                }
            }
        }

        // A null user means the login failed.
        return user ?: throw OAuthTokenValidationException.invalidCredentials()
    }
}
