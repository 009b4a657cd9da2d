/*
 * XdUser subtype whose companion offers doInit, a setup step that XdSystemUser runs when creating
 * its entities.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.SuperUserImpl
import jetbrains.charisma.persistent.userRegistrationHandlers
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdLegacyEntityType<SuperUserImpl, XdSuperUser>() {
        /**
         * Registers the entity with the registration handlers, then gives it a new inaccessible
         * profile that points back to this user.
         */
        fun doInit(receiver: XdSuperUser) {
            userRegistrationHandlers.register(receiver.entity)
            receiver.profile = XdInaccessibleUserProfile.new()
            receiver.profile.user = receiver
        }
    }
}
