package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

/**
 * A stored file known to hold an image, such as a project icon or the site logo.
 */
class XdPersistentImageFile(entity: Entity) : XdPersistentFile(entity) {
    companion object : XdNaturalEntityType<XdPersistentImageFile>("PersistentImageFile", LegacyStoreContainer)
}
