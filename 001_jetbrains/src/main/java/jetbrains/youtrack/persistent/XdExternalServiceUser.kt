/*
 * Super user entity for an external service, storing the service's id and URL as two string
 * properties.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.ExternalServiceUserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.xdStringProp

class XdExternalServiceUser(entity: Entity) : XdSuperUser(entity) {
    var serviceId by xdStringProp()
    var serviceUrl by xdStringProp()

    companion object : XdLegacyEntityType<ExternalServiceUserImpl, XdExternalServiceUser>() {
        // The super user setup runs after the caller's init block, on the created entity.
        override fun new(init: XdExternalServiceUser.() -> Unit) = super.new(init).apply {
            XdSuperUser.doInit(this)
        }
    }
}
