/*
 * Serves a read-only JSON list with one DateFormatDescriptor for each format id registered in
 * dateFormatter.
 */
package jetbrains.charisma.persistent.globalSettings

import javax.ws.rs.Path
import javax.ws.rs.Produces
import jetbrains.charisma.date.dateFormatter
import jetbrains.gap.resource.Entity
import kotlin.sequences.Sequence

@Path("admin/settings/dateFormats")
@Produces("application/json")
class DateFormatsResource : InMemorySequenceResource() {
    override fun getAll(): Sequence<Entity> {
        // Builds a new descriptor list on every call.
        return dateFormatter.formatters.keys.map {
            DateFormatDescriptor(it)
        }.asSequence()
    }
}
