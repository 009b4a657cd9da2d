/*
 * Captures the session manager's user, session and window counts when the object is constructed.
 * Telemetry builds a new instance per read, and access requires ADMIN_READ_APP.
 */
package jetbrains.youtrack.maintenance.rest

import jetbrains.charisma.maintenance.telemetry.sessionManager
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class OnlineUsers() : SingletonEntity(), Secured {
    val users = sessionManager.usersCount
    val sessions = sessionManager.sessionsCount
    val windows = sessionManager.windowsCount

    override fun canAccess() = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
}
