package jetbrains.gap.resource.components

import javax.ws.rs.DELETE
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

/**
 * DELETE of a single entity value: the value is set to null.
 */
interface EntityRemover<Type : Entity?> : EditEntityComponent<Type> {
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    fun delete(): Response {
        assertDeleteAccess()
        doSet(null)
        return Response.ok().build()
    }

    /**
     * When the resource can read its value and the value is Secured, the value must allow delete
     * (403 otherwise); anything else passes.
     */
    fun assertDeleteAccess() {
        val current = (this as? ReadEntityComponent<*>)?.doGet()
        if (current is Secured) {
            current.assertDeleteAccess()
        }
    }
}
