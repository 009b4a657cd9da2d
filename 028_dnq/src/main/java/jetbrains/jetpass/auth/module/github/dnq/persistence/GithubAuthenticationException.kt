/*
 * Turns GitHub login failures into AuthenticationException with one of two codes, one for the
 * token exchange and one for fetching user or email data. The constructors are private, so
 * instances come only from the companion factories, which also compose the message text.
 */
package jetbrains.jetpass.auth.module.github.dnq.persistence

import java.io.IOException

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class GithubAuthenticationException : AuthenticationException {

    private constructor(code: String, message: String, cause: Throwable) : super(code, message, cause)

    private constructor(code: String, message: String) : super(code, message)

    companion object {

        // Shared by emptyResponse and codeExchangeError, while every other factory uses
        // USER_FETCH_FAILED.
        val TOKEN_EXCHANGE_FAILED = "github-token-exchange-failed"
        val USER_FETCH_FAILED = "github-user-fetch"

        fun emptyResponse(responseStatus: Int): GithubAuthenticationException {
            return GithubAuthenticationException(
                TOKEN_EXCHANGE_FAILED,
                "Hub was unable to exchange code to token from GitHub. GitHub returned no response. Response status: $responseStatus"
            )
        }

        fun codeExchangeError(error: String, errorDescription: String?): GithubAuthenticationException {
            // The string template prints a null description literally, as in
            // "bad_verification_code: null".
            return GithubAuthenticationException(TOKEN_EXCHANGE_FAILED, "$error: $errorDescription")
        }

        fun cantReadUserResponse(userPayload: String, e: IOException): GithubAuthenticationException {
            // The message holds only the parser's own message, and the IOException is kept as the
            // cause.
            return GithubAuthenticationException(USER_FETCH_FAILED, "Cannot parse GitHub user JSON data: ${e.message}", e)
        }

        fun cantGetUser(errorBody: String, e: WebApplicationException): GithubAuthenticationException {
            // errorBody is whatever getErrorMessage extracted, either the JSON message or the raw
            // response body.
            return GithubAuthenticationException(USER_FETCH_FAILED, "Cannot get GitHub user data: $errorBody", e)
        }
        fun cantGetEmail(errorBody: String, e: WebApplicationException): GithubAuthenticationException {
            return GithubAuthenticationException(USER_FETCH_FAILED, "Cannot get email of GitHub user: $errorBody", e)
        }
    }

}
