/*
 * Exposes cache information under admin/xodusCache. It reuses the inherited resource built on the
 * transient entity store and overrides only the access check, which here demands ADMIN_READ_APP.
 */
package jetbrains.youtrack.maintenance.rest

import javax.ws.rs.Path

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.resource.XodusCacheInfoResource
import jetbrains.youtrack.gaprest.transientEntityStore

@RestInternal
@Path("admin/xodusCache")
class CacheInfoResource : XodusCacheInfoResource(transientEntityStore) {
    /**
     * Replaces the inherited check and passes the logged-in user's permission result to
     * assertAccess.
     */
    override fun assertAccess() {
        assertAccess(loggedInUser.hasPermission(Permission.ADMIN_READ_APP))
    }
}
