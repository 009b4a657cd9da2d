/*
 * Serves the admin list of time zones as JSON, rebuilding descriptors from suitableTimezones on
 * each call.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.date.suitableTimezones
import jetbrains.gap.resource.Entity

@Path("admin/settings/timeZones")
@Produces(MediaType.APPLICATION_JSON)
public class TimeZonesResource : InMemorySequenceResource() {

  @Context
  private lateinit var args : UriInfo

  /**
   * Sorting by id gives a stable alphabetical order; the list is built per request.
   */
  override fun getAll(): Sequence<Entity> {
    val timezones = suitableTimezones.getTimezones()
    return timezones.map({ TimeZoneDescriptor(tzId=it.id) }).sortedBy({ x -> x.id }).asSequence()
  }

}
