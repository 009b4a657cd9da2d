/*
 * Exposes a JSON POST endpoint that maps each submitted issue through findSecuredOrNull and
 * returns only the non-null results, so unresolved entries are silently dropped from the response.
 */
package jetbrains.charisma.persistent.issue

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces

import jetbrains.charisma.main.findSecuredOrNull
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.RestInternal

@Path("issuesGetter")
@RestInternal
@Produces("application/json")
class IssuesGetterResource : Resource<Entity> {

    @POST
    fun getIssues(issues: List<Issue>): List<Entity> {
        return issues.map { it.findSecuredOrNull() }.filterNotNull()
    }
}
