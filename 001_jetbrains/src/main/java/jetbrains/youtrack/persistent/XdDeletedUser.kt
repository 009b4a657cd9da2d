/*
 * Persistent entity type for deleted users, extending the system user type without adding any
 * properties.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.DeletedUserImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

class XdDeletedUser(entity: Entity) : XdSystemUser(entity) {
    companion object : XdLegacyEntityType<DeletedUserImpl, XdDeletedUser>()
}
