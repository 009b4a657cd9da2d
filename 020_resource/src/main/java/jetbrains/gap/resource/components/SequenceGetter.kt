/*
 * JAX-RS collection resource. GET lists entities with optional skip and top paging. The {id}
 * subpath finds one entity and returns the resource getElementResource makes for it. Both paths
 * start from getAll and drop entities that deny access.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.rootSecurityFilter

interface SequenceGetter<Type : Entity> : Resource<Type> {
  val defaultTopValue : Int
    get() = -1

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): List<Entity> {
    assertAccess()
    var res = filterAll(query)
        .let { if (skip != null && skip > 0) it.drop(skip) else it }
        .let {
          // An explicit top of zero or more overrides defaultTopValue, so top=0 gives an empty
          // list. For example, skip=5 and top=10 over 30 entities returns the sixth through
          // fifteenth.
          if (top != null && top >= 0) it.take(top)
          else if (defaultTopValue >= 0) it.take(defaultTopValue)
          else it
        }
    return res.toList()
  }


  @Path("{id}")
  fun getElementById(@PathParam("id") id: String): Any =
      applySecurity(getAll()).filter { it.id == id }.firstOrNull()?.let { getElementResource(it) } ?: throw elementNotFound(id)

  fun elementNotFound(id: String): WebApplicationException = NotFoundException("Entity with id $id not found")

  fun getAll(): Sequence<Type>

  /**
   * The default ignores query and applies only the security filter.
   */
  fun filterAll(query: String? = null): Sequence<Type> =
      applySecurity(getAll())

  fun getElementResource(element: Type): Any

  fun assertAccess() {}

  fun applySecurity(values: Sequence<Type>): Sequence<Type> =
      values.filter(rootSecurityFilter)



}
