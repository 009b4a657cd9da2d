package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter

/**
 * This resource serves a map-valued property read-only; each key is a sub resource path
 */
@Produces(APPLICATION_JSON)
open class MapWithSubResources(val map: Map<*, *>) {
    @GET
    @Produces(APPLICATION_JSON)
    fun get(): Map<*, *> = map

    /**
     * An entity value gets its own sub resources and a nested map is served the same way; any
     * other key gives 404.
     */
    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any {
        val value = map[path]
        return when (value) {
            is Entity -> SingleValueWithSubResources(value)
            is Map<*, *> -> MapWithSubResources(value)
            else -> throw NotFoundException(DelegateBasedSubResourceGetter.getNotFoundMessage(path))
        }
    }
}
