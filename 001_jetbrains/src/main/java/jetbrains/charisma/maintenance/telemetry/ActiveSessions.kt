/*
 * Reports web activity: an open event-source connection, or a copied session accessed within the
 * timeout.
 */
package jetbrains.charisma.maintenance.telemetry

import jetbrains.charisma.eventSource.eventSourceBus
import jetbrains.charisma.main.webrSessionListener

/**
 * The default timeout of 5*60*60*1000 ms is 18,000,000 ms, or five hours.
 */
fun hasWebActivity(timeout: Long = 5 * 60 * 60 * 1000L): Boolean {
  var result = eventSourceBus.hasConnections()
  webrSessionListener.copiedSessions
    .filter { System.currentTimeMillis() - it.lastAccessedTime < timeout }
    .forEach { result = true }
  return result
}
