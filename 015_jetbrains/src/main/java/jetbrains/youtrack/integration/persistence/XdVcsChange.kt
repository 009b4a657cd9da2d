package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/**
 * A change from a version control system that mentions an issue; version is the revision that
 * made it. The change goes away with its issue.
 */
class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange", LegacyStoreContainer)

    var version by xdStringProp()
    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
}

/**
 * The version control changes that mention this issue.
 */
val XdIssue.vcsChanges: XdQuery<XdVcsChange>
    get() = XdVcsChange.query(XdVcsChange::issue eq this)
