/*
 * Presents the update checker as one secured resource. Reading isChecking asks the checker whether
 * a check is running, and writing true to it starts a check. The result property wraps the
 * checker's most recent result. Viewing needs admin read permission and changing needs admin
 * update permission.
 */
package jetbrains.charisma.maintenance.checkUpdate

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity
import kotlin.reflect.KProperty

open class UpdateInfo : SingletonEntity(), Secured {
    /**
     * The delegate lives in the companion object, so all instances read and write through the same
     * checker bean.
     */
    open val isChecking: Boolean by delegate { isCheckingDelegate() }

    companion object {
        private val isCheckingDelegate = object : PropertyDelegate<UpdateInfo, Boolean>(simple()) {
            override fun getValue(thisRef: UpdateInfo, property: KProperty<*>): Boolean {
                val updateChecker = jetbrains.charisma.maintenance.checkUpdate.updateChecker
                return updateChecker.isChecking
            }

            // Writing true starts an update check
            override fun setValue(thisRef: UpdateInfo, property: KProperty<*>, value: Boolean) {
                // Writing false does nothing and does not stop a running check.
                if (value) {
                    updateChecker.checkForUpdate()
                }
            }

        }

        fun isCheckingDelegate(): PropertyDelegate<UpdateInfo, Boolean> = isCheckingDelegate
    }

    /**
     * Captured once at construction, so a check that finishes later shows only in a new instance.
     */
    open val result: CheckResult = CheckResult(updateChecker.recentResult)

    override fun canAccess() = (loggedInUser as Entity).hasPermission(Permission.ADMIN_READ_APP)

    override fun canUpdate() = (loggedInUser as Entity).hasPermission(Permission.ADMIN_UPDATE_APP)
}
