/*
 * Routes a JAX-RS {path} segment to a sub-resource by passing the path string unchanged to
 * doGetSubResource, which implementers supply.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity

interface SubResourceGetter<Type : Entity> : ReadEntityComponent<Type> {
    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any {
        return doGetSubResource(path)
    }

    fun doGetSubResource(path: String): Any
}
