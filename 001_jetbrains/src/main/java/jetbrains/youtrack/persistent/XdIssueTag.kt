package jetbrains.youtrack.persistent

import jetbrains.charisma.smartui.persistent.IssueTagImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/**
 * A tag: a watch folder owned by a user that holds the issues tagged with it. The star of a user
 * is the tag named after the star (see StarService); every other tag is explicit.
 */
open class XdIssueTag(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdLegacyEntityType<IssueTagImpl, XdIssueTag>() {
        /**
         * The tag of that name the user sees (for the star, the user's own star), or null.
         */
        fun find(user: XdUser, name: String): XdIssueTag? = IssueTagImpl.getTag(user.entity, name, false)?.toXd()

        /**
         * Like find, but the tag is created for the user when missing and the user may create it;
         * null otherwise.
         */
        fun findOrCreate(user: XdUser, name: String): XdIssueTag? = IssueTagImpl.getTag(user.entity, name, true)?.toXd()
    }

    /**
     * Deleting the tag or its owner clears this link.
     */
    var owner: XdUser? by xdLink0_1(XdUser::tags, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * A tag still attached to issues cannot be deleted; a deleted issue leaves the tag.
     */
    val issues: XdMutableQuery<XdIssue> by xdLink0_N(XdIssue::tags, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CLEAR)

    val isExplicit: Boolean get() = mpsType.isExplicit(entity)

    /**
     * Takes the tag off the issue.
     */
    fun untagIssue(issue: XdIssue) = mpsType.untag(issue.entity, entity)
}
