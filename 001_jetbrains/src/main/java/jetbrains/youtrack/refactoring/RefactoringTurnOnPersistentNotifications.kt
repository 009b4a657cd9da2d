/*
 * Turns on persistent notifications unless a system property opts out, then marks the refactoring
 * applied.
 */
package jetbrains.youtrack.refactoring

import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.persistent.XdApplicationMetaData

open class RefactoringTurnOnPersistentNotifications : XdRefactoring() {

    override fun apply(meta: XdApplicationMetaData) {
        // Only the exact value "false" disables; an unset property gives null and enables.
        xdNotificationsConfig.enablePersistentNotifications = System.getProperty("jetbrains.youtrack.enablePersistentNotifications") != "false"
        markApplied()
    }
}
