/*
 * Looks up the sessionManager bean from the service locator on every access, without caching it.
 */
package jetbrains.charisma.maintenance.telemetry

import jetbrains.charisma.maintenance.SessionManager
import jetbrains.springframework.configuration.runtime.ServiceLocator

val sessionManager: SessionManager
  get() = ServiceLocator.getBean("sessionManager") as SessionManager
