package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity

/**
 * Wraps without checking that the entity really is an issue.
 */
val Entity.asIssue: Issue
    get() = Issue.wrap(this)
