/*
 * Secured singleton entity that lets only logged-in users holding the ADMIN_READ_APP permission
 * read the translation status.
 */
package jetbrains.charisma.persistent.globalSettings.locale

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.util.SingletonEntity

@Suppress("LeakingThis")
open class TranslationStatus : SingletonEntity(), Secured {
    override fun canAccess(): Boolean = loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
}
