/*
 * Holds the current request's auth URL info in AuthUrl.CURRENT_AUTH_URL for the span of one JAX-RS
 * request. The request filter sets it from the URI info and the servlet request, and the response
 * filter clears it.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl

@Provider
class AuthUrlContextFilter : ContainerRequestFilter, ContainerResponseFilter {

    @Context
    lateinit var request: HttpServletRequest

    override fun filter(requestContext: ContainerRequestContext) {
        AuthUrl.CURRENT_AUTH_URL.set(AuthUrlInfo(requestContext.uriInfo, request))
    }

    override fun filter(requestContext: ContainerRequestContext?, responseContext: ContainerResponseContext?) {
        // Clearing the value here means the info set for this request is not left behind once its
        // response is produced.
        AuthUrl.CURRENT_AUTH_URL.remove()
    }
}
