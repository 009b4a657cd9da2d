package jetbrains.charisma.persistent

import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * Keeps only non-draft issues the caller can access; a non-Issue entity throws on the cast.
 */
object IssueReportedRootFilter : (DatabaseEntity) -> Boolean{
    override fun invoke(it: DatabaseEntity): Boolean = !(it as Issue).isDraft && it.canAccess()
}
