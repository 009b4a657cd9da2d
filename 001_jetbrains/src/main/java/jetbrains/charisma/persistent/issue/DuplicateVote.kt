/*
 * Records a user's duplicate vote on an issue, keyed by the voting user's id.
 */
package jetbrains.charisma.persistent.issue

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity

open class DuplicateVote(open val user: User? = null, open val issue: Issue? = null) : Entity() {
    /**
     * Empty when no user is set.
     */
    override val id: String
        get() = user?.id ?: ""
}
