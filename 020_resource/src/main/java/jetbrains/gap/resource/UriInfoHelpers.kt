package jetbrains.gap.resource

import javax.ws.rs.core.UriInfo

/**
 * The first value of query parameter name of the request, or null.
 */
operator fun UriInfo.get(name: String): String? = queryParameters.getFirst(name)
