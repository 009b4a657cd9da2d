/*
 * Template for OAuth2 endpoints. `handle` runs the subclass's `handleOAuthRequest` inside a timing
 * measurement whose message goes to trace logging. It turns an `OAuthValidationException` into the
 * subclass's own error response through `handleOAuthError`.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.OAuthValidationException
import com.intellij.hub.core.Error
import java.util.concurrent.TimeUnit
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import mu.KLogger
import mu.KotlinLogging

abstract class OAuth2RequestHandler {
    protected val logger: KLogger = KotlinLogging.logger(javaClass.simpleName)

    fun handle(request: HttpServletRequest): Response = measurePerformance("process OAuth2 request: [${request.requestURL}]", { logger.trace(it) }, TimeUnit.MILLISECONDS) {
        try {
            // Only `OAuthValidationException` is caught here; any other exception propagates out
            // of `handle`.
            handleOAuthRequest(request)
        } catch (ex: OAuthValidationException) {
            handleOAuthError(ex.error, request)
        }
    }

    @Throws(OAuthValidationException::class)
    protected abstract fun handleOAuthRequest(request: HttpServletRequest): Response

    /**
     * Runs inside the catch block, so an exception thrown here escapes `handle`.
     */
    protected abstract fun handleOAuthError(error: Error, request: HttpServletRequest): Response
}
