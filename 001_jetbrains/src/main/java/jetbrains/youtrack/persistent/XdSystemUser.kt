/*
 * System user entity whose companion wraps creation so each new instance gets super user setup and
 * fixed credentials and name before the caller's block.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.SystemUserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

open class XdSystemUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdLegacyEntityType<SystemUserImpl, XdSystemUser>() {
        override fun new(init: XdSystemUser.() -> Unit) = super.new {
            XdSuperUser.doInit(this)
            login = SystemUserImpl.getSystemUserName()
            password = SystemUserImpl.getSystemUserPassword()
            fullName = "System User"
            // Runs last, so the caller's block can override the defaults set above.
            init()
        }
    }
}
