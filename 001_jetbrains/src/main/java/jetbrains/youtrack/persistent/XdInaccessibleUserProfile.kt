/*
 * User profile subtype adding no fields or behavior; its companion only binds it to the legacy
 * InaccessibleUserProfileImpl type.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.user.InaccessibleUserProfileImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType

open class XdInaccessibleUserProfile(entity: Entity) : XdUserProfile(entity) {
    companion object : XdLegacyEntityType<InaccessibleUserProfileImpl, XdInaccessibleUserProfile>()
}
