/*
 * Matches users across hubs by login: all() supplies every base user, getValue reads the login as
 * the key, and findFirst finds a user with a given login. For full users, getProperties adds
 * display name, contacts and ban state to the inherited property list. A clash involving a local
 * guest user resolves by skipping rather than by the inherited default.
 */
package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class UserLoginsCollector(container: ExecutorsContainer) : Collector<String, XdBaseUser>(container) {
    override fun all(): XdQuery<XdBaseUser> = XdBaseUser.all()
    override fun getValue(entity: XdBaseUser): String? = entity.login

    /**
     * firstOrNull returns null when no login matches, and only one user when several share the
     * login.
     */
    override fun findFirst(key: String): XdBaseUser? = all().firstOrNull(XdBaseUser::login eq key)

    override val propertyName: String
        get() = "login"


    override fun getProperties(local: XdBaseUser): MutableList<Property> {
        val properties = super.getProperties(local)
        if (local is XdUser) {
            properties.add(Property("visibleName", local.visibleName))
            // Email and jabber are added only when both the profile contact and its value are
            // non-null, while visibleName and banned are always added for an XdUser.
            local.profile.email?.email?.let { properties.add(Property("email", it)) }
            local.profile.jabber?.jabber?.let { properties.add(Property("jabber", it)) }
            properties.add(Property("banned", local.banned))
        }
        return properties
    }

    override fun getDefaultResolution(local: XdBaseUser, remote: XdBaseUser): AbstractConflictResolution {
        // The skip resolution receives the remote id first and then the local id.
        if (local is XdGuestUser)
            return SkipConflictResolution(executors, remote.entityId, local.entityId)
        return super.getDefaultResolution(local, remote)
    }
}
