package jetbrains.charisma.eventSource

import jetbrains.charisma.event.EventListener
import jetbrains.charisma.event.EventNotifier
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.IssueSubscriptionContainer
import org.glassfish.jersey.media.sse.OutboundEvent
import javax.ws.rs.core.MediaType

/**
 * The live changes of issues (bean "issueListenerContainer"): a ticket opens, on eventSourceBus,
 * a stream of the events of one issue that its user may see, named by category unless the client
 * asks to omit the names. The stream's listener goes away with the first event after it closed.
 */
class IssueListenerContainer : IssueSubscriptionContainer {
    private val notifier get() = ServiceLocator.getBean("eventNotifier") as EventNotifier
    private val principalManager get() = ServiceLocator.getBean("principalManager") as PrincipalManager

    override fun createEventSourceTicket(issue: Entity, user: Entity): String {
        val issueId = issue.id
        val userId = user.id
        return eventSourceBus.createTicket { output, args ->
            val omitNames = args.omitEventNames
            notifier.registerEventListenr(object : EventListener {
                override fun onEvent(event: Event) {
                    if (output.isClosed) {
                        notifier.unregisterEventListener(this)
                    } else if (event.issue.id == issueId && isVisible(event, userId)) {
                        val data = OutboundEvent.Builder().mediaType(MediaType.TEXT_PLAIN_TYPE)
                                .data(String::class.java, "${event.category.id} ${event.timestamp}")
                        if (!omitNames) {
                            data.name(event.category.id)
                        }
                        try {
                            output.write(data.build())
                        } catch (e: Exception) {
                            notifier.unregisterEventListener(this)
                            output.close()
                        }
                    }
                }
            })
        }
    }

    /**
     * As the issue page does: the event seen through its category, as the user.
     */
    private fun isVisible(event: Event, userId: jetbrains.exodus.entitystore.EntityId): Boolean {
        principalManager.setTemporaryServerPrincipal(DnqUtils.getCurrentTransientSession().getEntity(userId))
        try {
            return event.category.createProxyEvent(event).isVisible
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }
}
