package jetbrains.jetpass.userManagement.persistence.migration

import org.springframework.stereotype.Component

/**
 * Renames the links of the items of the old "JPSpace" entities. The model of this build has no
 * such type and the code tells neither the old nor the new link names.
 */
@Component
class RenameJPSpaceItemsLinks : PluggedMigrationImpl() {
    // No store this build makes holds "JPSpace" entities, so there is nothing to rename.
    override fun apply() = Unit
}
