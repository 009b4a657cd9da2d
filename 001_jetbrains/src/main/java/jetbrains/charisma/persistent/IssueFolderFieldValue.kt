package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity

/**
 * A search value that stands for an issue folder (a tag or a saved query): the search takes the
 * sort order of a query from the folders it refers to.
 */
interface IssueFolderFieldValue {
    val folder: Entity
}
