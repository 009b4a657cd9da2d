package jetbrains.jetpass.rest.common

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dnq.SpringStoreContainer
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

/**
 * Runs a request to a resource marked [Transactional] in one session of the service's store,
 * begun before the resource method: a successful answer commits it, an error answer (status 400
 * and above, also from a mapped exception) aborts it.
 */
@Provider
@Transactional
class TransactionalFilter : ContainerRequestFilter, ContainerResponseFilter {

    override fun filter(requestContext: ContainerRequestContext) {
        requestContext.setProperty(SESSION_PROPERTY, SpringStoreContainer.store.beginSession())
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        val session = requestContext.getProperty(SESSION_PROPERTY) as TransientStoreSession? ?: return
        requestContext.removeProperty(SESSION_PROPERTY)
        if (session.isOpened) {
            if (responseContext.status < 400) session.commit() else session.abort()
        }
    }

    companion object {
        private val SESSION_PROPERTY = TransactionalFilter::class.java.name + ".session"
    }
}
