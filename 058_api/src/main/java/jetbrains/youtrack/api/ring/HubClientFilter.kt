/*
 * Hooks into outgoing JAX-RS client requests and their responses; both hooks default to doing
 * nothing.
 */
package jetbrains.youtrack.api.ring

import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext

interface HubClientFilter {

    fun handleRequest(request: ClientRequestContext) {}

    fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {}

}
