/*
 * Hands out one-use tickets and turns a presented ticket into an event-stream output. createTicket
 * stores each ticket under its id in an insertion-ordered map. events later removes the ticket
 * named by the ticket query parameter, prunes expired tickets, and, if the ticket is still valid,
 * opens the output with the shared connection counter. All map access goes through one lock.
 */
package jetbrains.charisma.eventSource

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.UriInfo
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.get
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.exception.LocalizedNotAuthorizedException
import kotlin.concurrent.withLock
import org.glassfish.jersey.media.sse.EventOutput

@RestInternal
@Path("eventSourceBus")
@Produces("text/event-stream")
class EventSourceBusResource : Resource<Entity> {
    @Context
    private lateinit var args: UriInfo
    /**
     * Guarded by lock. A ticket leaves the map on its first lookup, so presenting the same id
     * again fails as invalid.
     */
    private val tickets = LinkedHashMap<String, EventSourceTicket>()
    private val lock = ReentrantLock()
    private val connections = AtomicLong()

    @GET
    fun events(): EventOutput {
        val id = args["ticket"]
        // Removal comes before the expiry check, so an expired ticket is consumed even though it
        // is rejected.
        val ticket = lock.withLock { tickets.remove(id) }
        if (ticket != null) {
            // Pruning runs only after a known ticket is presented, and it takes the lock
            // separately from the removal above.
            removeUnusedTickets()
            if (ticket.expired(System.currentTimeMillis())) {
                throw LocalizedNotAuthorizedException("EventSource.expired_ticket_provided", id.toString())
            }
            return ticket.createOutput(args, connections)
        }
        throw LocalizedNotAuthorizedException("EventSource.invalid_ticket_provided", id.toString())
    }

    fun createTicket(initializer: Initializer): String = EventSourceTicket(initializer).let {
        lock.withLock { tickets[it.id] = it }
        it.id
    }

    /**
     * True while the counter handed to each output is above zero.
     */
    fun hasConnections(): Boolean = connections.get() > 0

    private fun removeUnusedTickets() {
        val now = System.currentTimeMillis()
        lock.withLock {
            // Tickets are kept in insertion order, so stop at the first one still valid
            val itr = tickets.iterator()
            while (itr.hasNext()) {
                val (_, ticket) = itr.next()
                if (!ticket.expired(now)) {
                    break
                }
                itr.remove()
            }
        }
    }
}
