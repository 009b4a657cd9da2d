/*
 * Exposes the event-source bus resource, the event importer and the event provider as top-level
 * properties. Each property looks up its bean by name on every read. Also adds an importAddEvent
 * overload that accepts persistent wrappers.
 */
package jetbrains.charisma.eventSource

import jetbrains.charisma.event.EventImporter
import jetbrains.charisma.event.EventProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity

val eventSourceBus: EventSourceBusResource get() = ServiceLocator.getBean("eventSourceBusResource") as EventSourceBusResource





val eventImporter: EventImporter get() = ServiceLocator.getBean("eventImporter") as EventImporter

val eventProvider: EventProvider get() = ServiceLocator.getBean("eventProvider") as EventProvider

/**
 * Unwraps each wrapper to its entity and forwards to the EventImporter method with the same name.
 */
fun EventImporter.importAddEvent(issue: XdIssue, target: XdEntity, author: XdUser, timestamp: Long) =
    importAddEvent(issue.entity, target.entity, author.entity, timestamp)
