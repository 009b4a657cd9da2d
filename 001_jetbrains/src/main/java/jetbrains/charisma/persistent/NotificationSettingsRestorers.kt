/*
 * Collects every notification settings restorer bean and runs each one's restore step when
 * restoreSettings is called.
 */
package jetbrains.charisma.persistent

import jetbrains.youtrack.api.notifications.NotificationSettingsRestorer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class NotificationSettingsRestorers {

    /**
     * Injection is optional; with no restorer beans, the empty default stays and restoreSettings
     * does nothing.
     */
    @Autowired(required = false)
    var restorers: Collection<NotificationSettingsRestorer> = emptyList()

    public fun restoreSettings() {
        for (settingsPersistentClassInstance in restorers) {
            settingsPersistentClassInstance.doRestore()
        }
    }
}
