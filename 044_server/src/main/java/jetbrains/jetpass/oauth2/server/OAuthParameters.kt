/*
 * Extension properties that read OAuth request parameters from a servlet request and parse them
 * into `AuthRequestParameter` types. All of them go through `getParam`, which turns a parsing
 * `IllegalArgumentException` into an invalid-parameter client error that names the parameter.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthClientValidationException
import com.intellij.hub.auth.request.AuthRequestParameter
import javax.servlet.http.HttpServletRequest

val HttpServletRequest.credentialsMode: AuthRequestParameter.RequestCredentials
    get() = getParam("request_credentials", AuthRequestParameter.RequestCredentials::fromString)

val HttpServletRequest.authMode: AuthRequestParameter.AuthMode
    get() = getParam("auth_mode", AuthRequestParameter.AuthMode::fromString)

val HttpServletRequest.accessType: AuthRequestParameter.AccessType
    get() = getParam("access_type", AuthRequestParameter.AccessType::fromString)

private fun <T> HttpServletRequest.getParam(paramName: String, factory: (String?) -> T): T {
    // Null when the parameter is absent; the factory receives null as is and alone decides whether
    // that parses or throws.
    val value = getParameter(paramName)
    return try {
        factory(value)
    } catch (ex: IllegalArgumentException) {
        throw OAuthClientValidationException.invalidParameter(paramName)
    }
}
