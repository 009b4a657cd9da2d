/*
 * Exposes the "ringDataStore" bean from the service locator as a typed property.
 */
package jetbrains.charisma.ring

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingDataStore

val ringDataStore: RingDataStore get() = ServiceLocator.getBean("ringDataStore") as RingDataStore
