/*
 * Undefined user entity, an XdSystemUser subtype whose companion only binds it to the legacy
 * UndefinedUserImpl type.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.UndefinedUserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

class XdUndefinedUser(entity: Entity) : XdSystemUser(entity) {
    companion object : XdLegacyEntityType<UndefinedUserImpl, XdUndefinedUser>()
}
