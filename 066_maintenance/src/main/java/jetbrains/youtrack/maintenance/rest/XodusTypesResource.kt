/*
 * Serves admin/xodusTypes/ids as a POST that takes a body of ids and returns them with names
 * resolved. The caller needs ADMIN_READ_APP, the body is adapted to XodusIdsQuery, and a fresh
 * instance filled through updateFrom becomes the response.
 */
package jetbrains.youtrack.maintenance.rest

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal

@RestInternal
@Path("admin/xodusTypes")
@Produces(MediaType.APPLICATION_JSON)
class XodusTypesResource : Resource<XodusIdsQuery> {

    @POST
    @Path("ids")
    @Produces(MediaType.APPLICATION_JSON)
    fun queryIds(entity: Entity): Entity {
        // The permission check comes before any store access, so unauthorised callers learn no ids
        // or names.
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
        return with(XodusIdsQuery()) {
            // adapt gives updateFrom a XodusIdsQuery view, so its provides checks and casts see
            // the requested lists.
            updateFrom((entity as POJO).adapt(XodusIdsQuery::class.java) as Entity)
            this
        }
    }
}
