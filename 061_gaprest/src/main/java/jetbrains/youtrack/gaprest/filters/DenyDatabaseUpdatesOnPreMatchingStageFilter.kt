/*
 * Installs an upgrade hook on the current transient session before JAX-RS resource matching. The
 * hook logs and throws ReadonlyTransactionException, so any attempt to make the request's
 * transaction writable at that stage fails. The post-matching ReadonlyTransactionUpdaterFilter
 * later replaces this hook or clears it with null.
 */
package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import mu.KLogging

@Provider
@PreMatching
open class DenyDatabaseUpdatesOnPreMatchingStageFilter : ContainerRequestFilter {

    @Context
    lateinit var request: HttpServletRequest

    companion object : KLogging()

    override fun filter(requestContext: ContainerRequestContext) {
        // Any attempt to upgrade the transaction to a writable one before matching fails
        DnqUtils.getCurrentTransientSession().setUpgradeHook {
            // The injected request is read only when the hook fires, so the message names the
            // request that tried to write.
            val errorMessage = "Request ${request.method} ${request.requestURL} must not modify database before matching, but it has tried"
            val e = ReadonlyTransactionException(errorMessage)
            logger.error(errorMessage, e)
            throw e
        }
    }
}
