/*
 * Keeps the current JAX-RS request context in a thread-local so code without direct access to it
 * can read it. The request filter stores the context and the response filter clears it, so it is
 * only available between those two calls on the same thread.
 */
package jetbrains.jetpass.rest.common

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

@Provider
class RequestContainerFilter : ContainerRequestFilter, ContainerResponseFilter {
    companion object {
        private val REQUEST_CONTEXT = ThreadLocal<ContainerRequestContext>()

        val currentRequestContext: ContainerRequestContext
            get() = REQUEST_CONTEXT.get()
    }

    override fun filter(requestContext: ContainerRequestContext) {
        REQUEST_CONTEXT.set(requestContext)
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // Removing the value keeps a pooled thread from handing a stale context to a later
        // request.
        REQUEST_CONTEXT.remove()
    }
}
