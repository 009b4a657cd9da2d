/*
 * Credentials that wrap the incoming servlet request, the auth setting entity, the flow State and
 * the AuthUrl.
 */
package jetbrains.jetpass.auth.module.dnq.authentication

import javax.servlet.http.HttpServletRequest

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext

class ServletRequestCredentials(val authSettingModule: Entity, val request: HttpServletRequest, val state: State, val authUrl: AuthUrl) : Credentials {
    /**
     * Rebuilt on every read, not cached. The User-Agent header and the client_id parameter are
     * each null when they are absent.
     */
    override val context: LoginContext get() = run {
        LoginContext.Basic(request.remoteAddr, request.getHeader(USER_AGENT_HEADER), state.authParameters["client_id"])
    }

    override fun toString(): String {
        return "[servletrequest: ${request.requestURI}]"
    }

    companion object {
        val USER_AGENT_HEADER = "User-Agent"
    }
}
