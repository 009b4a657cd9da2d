/*
 * Registers and unregisters a typed entity listener with the events multiplexer, which is fetched
 * from the service locator. The listener is first converted to its legacy form and keyed by the
 * entity type's name.
 */
package jetbrains.charisma.main

import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.springframework.configuration.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.asLegacyListener

fun getEventsMultiplexerProxy(): EventsMultiplexerProxy {
    return ServiceLocator.getBean("eventsMultiplexerProxy") as EventsMultiplexerProxy
}

/**
 * The proxy bean is looked up again on each call rather than kept in a field.
 */
fun <Xd : XdEntity> XdEntityType<Xd>.addLocalListener(listener: XdEntityListener<Xd>) {
    getEventsMultiplexerProxy().addListener(this.entityType, listener.asLegacyListener())
}

fun <Xd : XdEntity> XdEntityType<Xd>.removeLocalListener(listener: XdEntityListener<Xd>) {
    getEventsMultiplexerProxy().removeListener(this.entityType, listener.asLegacyListener())
}
