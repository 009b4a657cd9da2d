/*
 * JAX-RS resource at admin/integrations/teamcityServers serving stored TeamcityServerImpl entities
 * as TeamcityServer objects through the inherited sequence logic. Reads and updates are guarded by
 * separate permission checks. The {id}/projects subpath connects to the chosen server and lists
 * its TeamCity projects.
 */
package jetbrains.charisma.teamcity.gaprest

import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl
import jetbrains.charisma.teamcity.rest.TeamcityRest
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore

@Path("admin/integrations/teamcityServers")
class TeamCityServersResource() : XodusRootEntitySequenceResource(transientEntityStore, TeamcityServerImpl::class.java to TeamcityServer::class.java) {

    override fun assertAccess() {
        // A user holding either permission may read, for example a project manager without any
        // admin rights.
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT) || loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }

    override fun assertUpdateAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP))
    }

    @Path("{id}/projects")
    fun projects(@PathParam("id") id: String): SequenceGetter<TeamcityProject> {
        // Only UPDATE_PROJECT counts here, so a user holding only ADMIN_READ_APP can list servers
        // but gets refused on their projects.
        assertAccess(loggedInUser.hasPermission(Permission.UPDATE_PROJECT))
        // The !! throws NullPointerException when no server has the given id.
        val server = find(transientEntityStore, TeamcityServer::class.java, id)!! as TeamcityServer
        // A REST client for this server is wrapped as a database that the returned sequence
        // resource reads projects from.
        val rest = TeamcityRest.create(server.entity)
        val database = TeamcityRestDatabase(rest)
        return TeamcityProjectSequenceResource(database)
    }
}
