package jetbrains.charisma.eventSource

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.ws.rs.core.UriInfo
import org.glassfish.jersey.media.sse.EventOutput

/**
 * Sets up the event stream a client opened with a ticket, e.g. subscribes the output to the
 * changes the ticket was issued for. The request arguments (like omitEventNames) come along.
 */
typealias Initializer = (output: EventOutput, args: UriInfo) -> Unit

/**
 * A single-use permission to open an event stream: it is handed to the client by id, and the
 * client presents the id to eventSourceBus within TICKET_LIFETIME_MS.
 */
class EventSourceTicket(private val initializer: Initializer) {
    /**
     * Random and hard to guess, so only the client the id was given to can open the stream.
     */
    val id: String = rng.nextToken()

    private val created = System.currentTimeMillis()

    fun expired(now: Long): Boolean = now - created > TICKET_LIFETIME_MS

    /**
     * The stream counts as an open connection until it is closed.
     */
    fun createOutput(args: UriInfo, connections: AtomicLong): EventOutput {
        val output = object : EventOutput() {
            private val counted = AtomicBoolean(true)

            override fun close() {
                // counted once however often close is called
                if (counted.getAndSet(false)) {
                    connections.decrementAndGet()
                }
                super.close()
            }
        }
        connections.incrementAndGet()
        try {
            initializer(output, args)
        } catch (e: Throwable) {
            output.close()
            throw e
        }
        return output
    }

    companion object {
        const val TICKET_LIFETIME_MS = 60 * 1000L
    }
}
