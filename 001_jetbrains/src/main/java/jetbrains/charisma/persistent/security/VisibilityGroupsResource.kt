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
        // Only issues, projects, top, prefix and skip are copied from the request body into the
        // fresh instance that is returned.
        return VisibilityGroups().apply {
            apply(this, entity, VisibilityGroups::issues)
            apply(this, entity, VisibilityGroups::projects)
            apply(this, entity, VisibilityGroups::top)
            apply(this, entity, VisibilityGroups::prefix)
            apply(this, entity, VisibilityGroups::skip)
        }
    }
}
