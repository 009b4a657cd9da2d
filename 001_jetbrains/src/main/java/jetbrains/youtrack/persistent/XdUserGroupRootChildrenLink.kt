/*
 * Callable factory that builds a new parent-to-many-children link from a user group root to user
 * groups on each call, using the given opposite property and optional database property name.
 */
package jetbrains.youtrack.persistent

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdUserGroupRootChildrenLink(private val oppositeLink: KProperty1<XdUserGroup, XdUserGroupRoot?>, private val dbPropertyName: String?) : () -> XdParentToManyChildrenLink<XdUserGroupRoot, XdUserGroup> {
    override fun invoke(): XdParentToManyChildrenLink<XdUserGroupRoot, XdUserGroup> {
        return XdParentToManyChildrenLink<XdUserGroupRoot, XdUserGroup>(XdUserGroup::class.entityType, oppositeLink, dbPropertyName, false)
    }
}
