/*
 * OpenID login failures carry one of three string codes, a message and sometimes a cause up to
 * AuthenticationException. The companion factories build the common cases so callers don't pick
 * codes or wording themselves.
 */
package jetbrains.jetpass.auth.module.openid.dnq.ui.login

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import org.openid4java.OpenIDException

class OpenIDAuthenticationException : AuthenticationException {
    constructor(code: String, message: String?) : super(code, message)
    constructor(code: String, message: String?, cause: Throwable) : super(code, message, cause)

    companion object {
        val AUTH_FAILED = "openid-auth-failed"
        val AUTH_DENIED = "openid-auth-denied"
        val USER_FETCH_FAILED = "openid-user-fetch"

        fun authFailed(e: Exception) =
                OpenIDAuthenticationException(AUTH_FAILED, e.message, e)

        fun authDenied() =
                OpenIDAuthenticationException(AUTH_DENIED, "Authorization denied")

        // This and responseUnverified reuse AUTH_FAILED without a cause, so only the message
        // separates them from authFailed.
        fun nonOpenIDMessage() =
                OpenIDAuthenticationException(AUTH_FAILED, "Response is not an OpenId message")

        fun responseUnverified() =
                OpenIDAuthenticationException(AUTH_FAILED, "OpenId response data verification failed")

        fun cantGetUser(e: OpenIDException) =
                OpenIDAuthenticationException(USER_FETCH_FAILED, "Cannot get OpenID user data: ${e.message}", e)
    }
}
