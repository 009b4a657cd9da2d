/*
 * Declares an import-user entity type that extends the super-user entity and is bound to
 * ImportUserImpl through its legacy companion.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.imports.persistent.ImportUserImpl
import jetbrains.youtrack.persistent.XdSuperUser

class XdImportUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdLegacyEntityType<ImportUserImpl, XdImportUser>()
}
