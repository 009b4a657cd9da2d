/*
 * Keeps only draft issues the caller can access; a non-Issue entity throws on the cast.
 */
package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.DatabaseEntity

object IssueDraftFilter : (DatabaseEntity) -> Boolean{
    override fun invoke(it: DatabaseEntity): Boolean = (it as Issue).isDraft && it.canAccess()
}
