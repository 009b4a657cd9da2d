package jetbrains.charisma.ring

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingDataStore

/**
 * Looks up the bean named ringDataStore; the cast throws if another type is registered.
 */
fun getRingDataStore(): RingDataStore = ServiceLocator.getBean("ringDataStore") as RingDataStore
