/*
 * Registers the inherited transactional filter as a pre-matching JAX-RS provider with Jersey's
 * CloseableService; its priority of AUTHENTICATION+1000 runs it before the license filter at
 * +4000.
 */
package jetbrains.charisma.main

import javax.annotation.Priority
import javax.ws.rs.Priorities
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import org.glassfish.jersey.server.CloseableService

@Provider
@PreMatching
@Priority(Priorities.AUTHENTICATION + 1000)
class YouTrackTransactionalFilter(@Context service: CloseableService) : TransactionalResourceFilter(service)
