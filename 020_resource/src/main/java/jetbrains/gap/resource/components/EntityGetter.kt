package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

/**
 * GET of a single entity value.
 */
interface EntityGetter<Type : Entity?> : ReadEntityComponent<Type> {
    /**
     * Access is checked first; an absent value is reported as 404.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Entity {
        assertCanAccess()
        return doGet() ?: throw NotFoundException()
    }

    /**
     * A Secured value must allow access (403 otherwise); other values and null pass.
     */
    fun assertCanAccess() {
        val value = doGet()
        if (value is Secured) {
            value.assertAccess()
        }
    }
}
