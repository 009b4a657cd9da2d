package jetbrains.youtrack.persistent

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.isNotEmpty

interface XdVisibilityEntity {
    val permittedGroup: XdMutableQuery<XdUserGroup>

    val permittedUser: XdMutableQuery<XdUser>

    /**
     * Secured when at least one group or user is permitted; with both empty the entity is public.
     */
    val isSecured
        get(): Boolean {
            return permittedGroup.isNotEmpty || permittedUser.isNotEmpty
        }

    /**
     * Removing visibility relation to user or user group means making entity public.
     */
    fun removeVisibilitySettings() {
        this.permittedUser.clear()
        this.permittedGroup.clear()
    }
}
