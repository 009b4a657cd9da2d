package jetbrains.youtrack.maintenance.jmx

import javax.servlet.http.HttpSessionEvent
import javax.servlet.http.HttpSessionListener

/**
 * Counts the HTTP sessions made and ended since the start in the beans "sessionsCreated" and
 * "sessionsDestroyed", which UserSessionTelemetry reports. A listener of the web application
 * (web.xml).
 */
class SessionCountingListener : HttpSessionListener {
    override fun sessionCreated(event: HttpSessionEvent) {
        sessionsCreated.incrementAndGet()
    }

    override fun sessionDestroyed(event: HttpSessionEvent) {
        sessionsDestroyed.incrementAndGet()
    }
}
