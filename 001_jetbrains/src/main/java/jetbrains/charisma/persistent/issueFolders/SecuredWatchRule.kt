/*
 * Ties access to a watch rule to profile permissions: reading needs the right to read the rule
 * user's profile, and updating needs the right to update it.
 */
package jetbrains.charisma.persistent.issueFolders

import jetbrains.charisma.persistence.user.User
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured

interface SecuredWatchRule : Secured {
    val user: Entity?

    override fun canAccess(): Boolean {
        return User.canReadProfile(user)
    }

    override fun canUpdate(): Boolean {
        return User.canUpdateProfile(user)
    }

    /**
     * Delegates to canUpdate(), so any override of canUpdate() also changes this result.
     */
    fun isUpdatable(): Boolean {
        return canUpdate()
    }
}
