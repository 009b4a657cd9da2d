package jetbrains.charisma.persistent

import jetbrains.gap.resource.Secured
import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * Lets through reported issues (neither drafts nor deleted) that the current user may read; other
 * entities pass when they are readable or not secured.
 */
val reportedIssuesRootFilter: (DatabaseEntity) -> Boolean = { isReportedAndReadable(it) }

/**
 * The same check for the issues a resource holds under a parent; the child comes either alone or
 * in a list.
 */
fun <P> reportedIssuesChildFilter(): (P, Any?) -> Boolean = { _, child ->
    if (child is Iterable<*>) child.all { isReportedAndReadable(it) } else isReportedAndReadable(child)
}

/**
 * Lets through only the drafts of the logged-in user that are not deleted.
 */
val draftFilter: (DatabaseEntity) -> Boolean = {
    it is Issue && it.xdEntity.draftOwner?.entity == loggedInUser && !it.xdEntity.deleted
}

private fun isReportedAndReadable(e: Any?): Boolean = when (e) {
    is Issue -> e.xdEntity.isReported() && e.canAccess()
    is Secured -> e.canAccess()
    else -> true
}
