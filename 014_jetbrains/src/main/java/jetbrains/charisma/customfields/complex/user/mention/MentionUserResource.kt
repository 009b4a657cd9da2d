/*
 * Serves POST requests on the mention path. It asks the relevant-user service for users matching
 * the lowercased query, in the context of the issues listed in the request body. It then pages the
 * suggestions with $skip and $top, stores them in that same body object and returns it.
 */
package jetbrains.charisma.customfields.complex.user.mention

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.service.relevantUserService
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdIssue

@Path("mention")
@Produces("application/json")
@RestInternal
open class MentionUserResource : Resource<MentionUsers> {
    @Context
    private lateinit var args: UriInfo

    @POST
    fun suggestUsers(entity: MentionUsers, @QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): MentionUsers {

        // A missing query becomes an empty string. The service receives a lazy Iterable, so each
        // request issue is resolved through find() only as the service iterates.
        val user = relevantUserService.suggestXdUsers(query?.toLowerCase() ?: "", Iterable {
            object : Iterator<XdIssue> {
                private val itr = entity.issues.iterator()
                override fun hasNext() = itr.hasNext()
                override fun next() = itr.next().find().xdEntity
            }
        })

        // Skip is applied before top, so skip=10 and top=5 yields suggestions 11 to 15. A null or
        // non-positive skip drops nothing. With top=0 the list is empty, while a null or negative
        // top sets no limit.
        entity.users = (if (skip != null && skip > 0) {
            user.drop(skip)
        } else {
            user
        }.let {
            if (top != null && top >= 0) {
                it.take(top)
            } else {
                it
            }
        }.toList().map {
            // Each suggestion's entity is wrapped as a User for the response.
            XodusDatabase.wrap(User::class.java, it.entity)
        })

        return entity
    }
}
