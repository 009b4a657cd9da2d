/*
 * Turns a token request into an HTTP response. handleOAuthRequest asks the subclass's issue method
 * for an AccessToken and returns it as JSON with status 200. handleOAuthError turns an Error into
 * a JSON body, with status 401 and a Basic challenge header for invalid clients, and 400 for
 * anything else.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthValidationException
import com.intellij.hub.auth.oauth2.error.OAuthTokenErrorCode.INVALID_CLIENT
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.core.Error
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.Response.Status.BAD_REQUEST
import javax.ws.rs.core.Response.Status.OK
import javax.ws.rs.core.Response.Status.UNAUTHORIZED
import jetbrains.jetpass.rest.common.toJSON

/**
 * Base class for all token issuers.
 */
abstract class TokenHandler : OAuth2RequestHandler() {

    /**
     * Subclasses use this issuer to build their tokens, and because it is a protected var they can
     * also replace it.
     */
    protected var tokenIssuer = AccessTokenIssuer()

    companion object {
        private const val AUTHENTICATE_HEADER = "WWW-Authenticate"

        private fun jsonResponse(status: Response.Status, entity: Any) =
            Response
                .status(status)
                .entity(entity)
                .type("application/json;charset=UTF-8")
    }

    @Throws(OAuthValidationException::class)
    override fun handleOAuthRequest(request: HttpServletRequest): Response {
        val token = issue(request)
        val jsonToken = token.toJSON()
            return jsonResponse(OK, jsonToken).build()
    }

    @Throws(OAuthValidationException::class)
    protected abstract fun issue(request: HttpServletRequest) : AccessToken

    override fun handleOAuthError(error: Error, request: HttpServletRequest) =
        when {
            // The check compares the error's ASCII code string, so any other code, including an
            // unrecognised one, falls through to 400.
            error.error == INVALID_CLIENT.asciiCode ->
                jsonResponse(UNAUTHORIZED, error.toJSON())
                    .header(AUTHENTICATE_HEADER, "Basic realm=\"JetPass service\"")
            else ->
                jsonResponse(BAD_REQUEST, error.toJSON())
        }.build()
}
