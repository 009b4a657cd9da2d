/*
 * Gives each JAX-RS request its own context: before resources are matched, it puts a fresh
 * GapContext into ContextProvider and leaves the clean-up to Jersey's CloseableService.
 */
package jetbrains.charisma.main

import java.io.Closeable

import javax.annotation.Priority
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.ext.Provider

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.persistent.GapContext

import org.glassfish.jersey.server.CloseableService

/**
 * Priority 5000 places this filter among the other request filters, and in JAX-RS lower values run
 * first.
 */
@Provider
@PreMatching
@Priority(5000)
class YouTrackContextFilter(@javax.ws.rs.core.Context val closeableService: CloseableService) : ContainerRequestFilter {
  override fun filter(context: ContainerRequestContext) {
    ContextProvider.setContext(GapContext())
    // the context is dropped again once the request is closed
    closeableService.add(Closeable { ContextProvider.unsetContext() })
  }
}
