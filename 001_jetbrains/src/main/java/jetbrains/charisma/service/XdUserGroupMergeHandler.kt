/*
 * Lets implementors handle group merges, deletions and usage checks on XdUserGroup, while the
 * inherited Entity-based methods convert their arguments with toXd and delegate here.
 */
package jetbrains.charisma.service

import jetbrains.charisma.persistence.security.UserGroupMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

interface XdUserGroupMergeHandler : UserGroupMergeHandler {

    fun groupMerged(from: XdUserGroup, to: XdUserGroup)

    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)

    fun hasUsages(group: XdUserGroup): Boolean

    /**
     * The typed overloads have no default body, so each implementor must supply them and gets the
     * Entity forms through these bodies.
     */
    override fun groupMerged(from: Entity, to: Entity) = groupMerged(from.toXd<XdUserGroup>(), to.toXd<XdUserGroup>())

    override fun groupDeleted(deleted: Entity, successor: Entity) = groupDeleted(deleted.toXd<XdUserGroup>(), successor.toXd<XdUserGroup>())

    override fun hasUsages(group: Entity): Boolean = hasUsages(group.toXd<XdUserGroup>())
}
