/*
 * Serves a JSON POST endpoint that copies issues, projects, top, prefix and skip from the request
 * body onto a new VisibilityGroups and returns it.
 */
package jetbrains.charisma.persistent.security

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.apply

@Path("visibilityGroups")
@Produces("application/json")
class VisibilityGroupsResource : Resource<UserGroup> {
    @POST
    fun getGroups(entity: VisibilityGroups): VisibilityGroups {
        return VisibilityGroups().apply {
            apply(entity, VisibilityGroups::issues)
            apply(entity, VisibilityGroups::projects)
            apply(entity, VisibilityGroups::top)
            apply(entity, VisibilityGroups::prefix)
            apply(entity, VisibilityGroups::skip)
        }
    }
}
