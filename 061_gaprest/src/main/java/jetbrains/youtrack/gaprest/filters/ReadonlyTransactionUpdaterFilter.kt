/*
 * Runs after resource matching and decides, per request, whether the database transaction must
 * stay read-only, then sets or clears the session's upgrade hook. GET, OPTIONS and HEAD are
 * read-only unless the resource method carries ReadWriteTransactional. Other methods are read-only
 * only when the method carries ReadonlyTransactional. The hook throws ReadonlyTransactionException
 * on any upgrade attempt.
 */
package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

@Provider
open class ReadonlyTransactionUpdaterFilter : ContainerRequestFilter {

    @Context
    lateinit var requestInfo: ResourceInfo

    @Context
    lateinit var request: HttpServletRequest

    companion object : KLogging()

    override fun filter(requestContext: ContainerRequestContext) {
        if (methodIsReadOnly(requestContext)) {
            // Read-only requests fail on any attempt to upgrade the transaction to a writable one
            DnqUtils.getCurrentTransientSession().setUpgradeHook {
                val errorMessage = "Request ${request.method} ${request.requestURL} mapped to ${requestInfo.resourceClass.name}.${requestInfo.resourceMethod.name} must not modify database, but it has tried"
                val e = ReadonlyTransactionException(errorMessage)
                logger.error(errorMessage, e)
                throw e
            }
        } else {
            // Removes any earlier hook, including the one set before matching, so the request may
            // write.
            DnqUtils.getCurrentTransientSession().setUpgradeHook(null)
        }
    }

    private val readonlyHttpMethods = setOf("GET", "OPTIONS", "HEAD")

    private fun methodIsReadOnly(requestContext: ContainerRequestContext): Boolean {
        return if (readonlyHttpMethods.contains(requestContext.method))
            !isAnnotated(ReadWriteTransactional::class.java)
        else
            isAnnotated(ReadonlyTransactional::class.java)
    }

    /**
     * With no resolved resource method this yields true, so a GET then counts as writable and a
     * POST as read-only.
     */
    private fun isAnnotated(annotation: Class<out Annotation>) =
            requestInfo.resourceMethod?.let { it.getAnnotation(annotation) != null } ?: true

}
