/*
 * REST root collection at "issueLinkTypes" serving IssueLinkPrototypeImpl records as IssueLinkType
 * resources, filtered by rootSecurityFilter. Writes are refused unless the logged-in user has
 * ADMIN_UPDATE_APP.
 */
package jetbrains.charisma.persistent.link

import javax.ws.rs.ForbiddenException
import javax.ws.rs.Path
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.rootSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore

@Path("issueLinkTypes")
open class IssueLinkTypeResource : XodusRootEntitySequenceResource(
        transientEntityStore,
        arrayOf(IssueLinkPrototypeImpl::class.java to IssueLinkType::class.java),
        securityFilter = rootSecurityFilter
) {

    /**
     * The same permission check as IssueLinkType.canUpdate; failing it raises a 403
     * ForbiddenException.
     */
    override fun assertUpdateAccess() {
        if (!loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
            throw ForbiddenException()
        }
    }

    /**
     * Hands the raw stored entity to IssueLinkPrototypeImpl.remove rather than the default
     * deletion.
     */
    override fun doDelete(entity: DatabaseEntity) {
        IssueLinkPrototypeImpl.remove(entity.entity)
    }

}
