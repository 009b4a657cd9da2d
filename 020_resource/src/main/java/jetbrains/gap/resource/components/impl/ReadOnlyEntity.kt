/*
 * Wraps a fixed entity value as a GET-only JSON resource. doGet always returns that value, while
 * access checks and the entity response come from EntityGetter's defaults.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.GET
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType.APPLICATION_JSON

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter

@Produces(APPLICATION_JSON)
open class ReadOnlyEntity<Type : Entity>(val value: Type) : EntityGetter<Type> {
    override fun doGet(): Type? {
        return value
    }

    override fun assertCanAccess() {
        super.assertCanAccess()
    }

    @GET
    @Produces(APPLICATION_JSON)
    override fun getEntity(): Entity {
        return super.getEntity()
    }
}
