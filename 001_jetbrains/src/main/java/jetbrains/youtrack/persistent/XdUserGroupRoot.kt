package jetbrains.youtrack.persistent

import jetbrains.charisma.persistence.security.UserGroupRootImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery

/**
 * The single root all user groups hang from; it is created together with the All Users group.
 * Its link to the groups is stored as "roots", theirs back to it as "root".
 */
class XdUserGroupRoot(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<UserGroupRootImpl, XdUserGroupRoot>()

    val groups: XdMutableQuery<XdUserGroup> by XdUserGroupRootChildrenLink(XdUserGroup::root, "roots")()
}
