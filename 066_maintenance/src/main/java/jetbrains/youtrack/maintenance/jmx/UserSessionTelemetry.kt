/*
 * Publishes user, session and window counts as read-only JMX attributes. Each value is computed by
 * the lambda passed to LocalScopedDelegate. Most read from sessionManager, the sessionsCreated and
 * sessionsDestroyed counters, or WindowManager. The destroyed-window count is derived from two
 * other attributes rather than tracked.
 */
package jetbrains.youtrack.maintenance.jmx

import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.maintenance.telemetry.sessionManager
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component

@ManagedResource
@Component("UserSessions")
@LocalScoped
class UserSessionTelemetry {

    @get:ManagedAttribute
    val activeUsers: Int by LocalScopedDelegate {
        sessionManager.usersCount
    }

    @get:ManagedAttribute
    val maxUsersEver: Int by LocalScopedDelegate {
        sessionManager.maxUsersCountEver
    }

    @get:ManagedAttribute
    val activeSessions: Int by LocalScopedDelegate {
        sessionManager.sessionsCount
    }

    @get:ManagedAttribute
    val totalSessionsCreated: Int by LocalScopedDelegate {
        sessionsCreated.get()
    }

    @get:ManagedAttribute
    val totalSessionsDestroyed: Int by LocalScopedDelegate {
        sessionsDestroyed.get()
    }

    @get:ManagedAttribute
    val activeWindows: Int by LocalScopedDelegate {
        sessionManager.windowsCount
    }

    @get:ManagedAttribute
    val totalWindowsCreated: Long by LocalScopedDelegate {
        WindowManager.getTotalActionControllersEverCount()
    }

    @get:ManagedAttribute
    val totalWindowsDestroyed: Long by LocalScopedDelegate {
        // Derived as windows ever created minus windows currently open: 50 created and 12 active
        // gives 38 destroyed. The Int count is widened to Long for the subtraction.
        totalWindowsCreated - activeWindows
    }
}
